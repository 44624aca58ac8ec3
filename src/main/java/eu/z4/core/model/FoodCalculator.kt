/*
 * Turns a requested amount of a food into an ingredient portion by weight or volume. It also
 * resolves a recipe's ingredients into portions and passes them to NutritionCalculator for totals
 * or per-serving values. Every input problem surfaces as FoodCalculationException, from a missing
 * portion name to a revision mismatch or an excessive quantity.
 */
package eu.z4.core.model

import java.math.BigDecimal

object FoodCalculator {

    fun portion(food: FoodItem, amount: Amount): IngredientPortion {
        val quantity = when (amount) {
            is Amount.Weight -> FoodQuantity(amount.grams.positive(), QuantityUnit.GRAM)
            is Amount.Volume -> FoodQuantity(
                amount = amount.millilitres.positive(),
                unit = QuantityUnit.MILLILITRE,
                gramsPerMl = food.density(),
            )

            is Amount.Portion -> {
                // Portions match by exact name, and the first match wins when names repeat.
                val selected = food.portions.firstOrNull { it.name == amount.name }
                    ?: throw FoodCalculationException("${food.name} has no portion \"${amount.name}\"")
                val count = amount.count.positive()
                // The portion keeps its own unit and is scaled by the count, so 2 of a 30 g
                // portion gives 60 g.
                when (selected.quantity.unit) {
                    QuantityUnit.GRAM -> FoodQuantity(
                        amount = selected.quantity.amount * count,
                        unit = QuantityUnit.GRAM,
                    )

                    // A millilitre portion uses its own density if it has one and falls back to
                    // the food's density.
                    QuantityUnit.MILLILITRE -> FoodQuantity(
                        amount = selected.quantity.amount * count,
                        unit = QuantityUnit.MILLILITRE,
                        gramsPerMl = selected.quantity.gramsPerMl ?: food.density(),
                    )
                }
            }
        }
        // The cap applies after scaling, so a small portion times a large count can still be
        // rejected.
        if (quantity.inGrams() > FoodLimits.MAX_GRAMS) {
            throw FoodCalculationException(
                "Quantity must be at most ${FoodLimits.MAX_GRAMS} g",
            )
        }
        return IngredientPortion(food.id, quantity, food.nutrientsPer100g)
    }

    fun nutrients(food: FoodItem, amount: Amount): Nutrients =
        NutritionCalculator.ingredient(portion(food, amount))

    fun portions(recipe: Recipe, foods: (FoodRef) -> FoodItem?): List<IngredientPortion> =
        recipe.ingredients.map { line ->
            val food = foods(line.food)
                ?: throw FoodCalculationException(
                    "Ingredient ${line.food.id} revision ${line.food.revision} is not available",
                )
            // Rejects a food whose ref differs from the recipe line's ref, so a total never mixes
            // in another revision of an ingredient.
            if (food.ref != line.food) {
                throw FoodCalculationException(
                    "Ingredient ${line.food.id} resolved to a different revision",
                )
            }
            portion(food, line.amount)
        }

    fun recipeTotal(recipe: Recipe, foods: (FoodRef) -> FoodItem?): Nutrients =
        NutritionCalculator.recipeTotal(portions(recipe, foods))

    fun recipeServings(
        recipe: Recipe,
        servings: BigDecimal,
        foods: (FoodRef) -> FoodItem?,
    ): Nutrients {
        // Zero, negative and above-limit servings are rejected before any ingredient is resolved.
        if (servings.signum() <= 0 || servings > FoodLimits.MAX_SERVINGS) {
            throw FoodCalculationException(
                "Servings must be above 0 and at most ${FoodLimits.MAX_SERVINGS}",
            )
        }
        return NutritionCalculator.recipePortion(
            portions(recipe, foods),
            recipe.yieldServings,
            servings,
        )
    }

    /**
     * apply returns the same value unchanged, so this only guards against zero and negative input.
     */
    private fun BigDecimal.positive(): BigDecimal = apply {
        if (signum() <= 0) throw FoodCalculationException("Quantity must be above 0")
    }
}
