/*
 * Turns ingredient portions into nutrient figures: each portion's per-100 g values are scaled by
 * its grams divided by 100, the results are summed with Nutrients.plus, and the total is scaled by
 * the consumed share of the recipe's servings.
 */
package eu.z4.core.model

import java.math.BigDecimal
import java.math.MathContext

/**
 * Derives nutrition from ingredients. Pure metric maths: a recipe's totals are the sum of its
 * ingredients scaled to each quantity, and a per-serving/per-portion figure is the total scaled
 * to the portion's share of the batch.
 */
object NutritionCalculator {

    /** The nutrition [portion] contributes, scaled to its quantity. */
    fun ingredient(portion: IngredientPortion): Nutrients =
        portion.nutrientsPer100g.scale(portion.quantity.inGrams().divide(HUNDRED, MathContext.DECIMAL128))

    /** Totals for a recipe's [ingredients] — the sum of each, scaled to its own quantity. */
    fun recipeTotal(ingredients: List<IngredientPortion>): Nutrients {
        // reduce throws on an empty list, so an empty recipe is rejected here with
        // IllegalArgumentException instead.
        require(ingredients.isNotEmpty())
        return ingredients.map(::ingredient).reduce(Nutrients::plus)
    }

    /**
     * Per-serving (per-portion) nutrition: the recipe [totals][recipeTotal] scaled to the share of
     * the batch consumed — [servingsConsumed] of [recipeServings]. The fraction is computed at
     * full precision.
     */
    fun recipePortion(
        ingredients: List<IngredientPortion>,
        recipeServings: BigDecimal,
        servingsConsumed: BigDecimal = BigDecimal.ONE,
    ): Nutrients {
        require(recipeServings.signum() > 0 && servingsConsumed.signum() > 0)
        // E.g. 2 servings consumed of 8 gives factor 0.25, so a 2000 kcal total yields 500 kcal.
        return recipeTotal(ingredients).scale(servingsConsumed.divide(recipeServings, MathContext.DECIMAL128))
    }
}

private val HUNDRED = BigDecimal("100")
