/*
 * Tests of nutrition maths and its limits: per-100 g scaling by weight, volume and portion, the
 * gram cap, unknown nutrients, recipe totals and servings, ingredient revisions, and the bounds a
 * food's own figures must keep.
 */
package eu.z4.core

import eu.z4.core.model.Amount
import eu.z4.core.model.FoodCalculationException
import eu.z4.core.model.FoodCalculator
import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodQuantity
import eu.z4.core.model.FoodRef
import eu.z4.core.model.IngredientLine
import eu.z4.core.model.Nutrients
import eu.z4.core.model.PortionUnit
import eu.z4.core.model.QuantityUnit
import eu.z4.core.model.Recipe
import eu.z4.core.model.RecipeKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import java.math.BigDecimal

class NutritionTest {

    private fun bd(value: String) = BigDecimal(value)

    /**
     * Milk has a density and three kinds of portion: millilitres using the food's density,
     * millilitres with their own density of 1.5, and grams.
     */
    private val milk = FoodItem(
        "milk", 1, "Milk", Nutrients(kcal = bd("200"), proteinG = bd("10")),
        gramsPerMl = bd("1.03"),
        portions = listOf(
            PortionUnit("cup", FoodQuantity(bd("240"), QuantityUnit.MILLILITRE)),
            PortionUnit("glass", FoodQuantity(bd("200"), QuantityUnit.MILLILITRE, bd("1.5"))),
            PortionUnit("spoon", FoodQuantity(bd("15"), QuantityUnit.GRAM)),
        ),
    )
    /**
     * Oats have no density and no portions, so only a weight can be turned into grams.
     */
    private val oats = FoodItem(
        "oats", 2, "Oats",
        Nutrients(kcal = bd("380"), proteinG = bd("13"), carbohydrateG = bd("60"), fatG = bd("7")),
    )
    /**
     * 100 g of oats and 200 ml of milk, yielding two servings.
     */
    private val porridge = Recipe(
        "porridge", 1, RecipeKind.MEAL, "Porridge",
        listOf(
            IngredientLine(oats.ref, Amount.Weight(bd("100"))),
            IngredientLine(milk.ref, Amount.Volume(bd("200"))),
        ),
        yieldServings = bd("2"),
    )
    /**
     * Keyed by reference, so foods::get serves as the resolver and returns null for any other
     * reference.
     */
    private val foods = mapOf(oats.ref to oats, milk.ref to milk)

    private fun kcal(food: FoodItem, amount: Amount) = FoodCalculator.nutrients(food, amount).kcal

    /**
     * Compares plain strings with trailing zeros removed, so 515 and 515.00 count as equal and
     * null stays null.
     */
    private fun assertAmount(expected: String, actual: BigDecimal?) =
        assertEquals(expected, actual?.stripTrailingZeros()?.toPlainString())

    @Test
    fun weightVolumeAndPortionsScaleThePer100gFigures() {
        // 150 g × 200 kcal / 100 g = 300.
        assertAmount("300", kcal(milk, Amount.Weight(bd("150"))))
        // 250 ml × 1.03 = 257.5 g, which gives 515 kcal.
        assertAmount("515", kcal(milk, Amount.Volume(bd("250"))))
        // A millilitre portion without its own density uses the food's: 480 ml × 1.03.
        assertAmount("988.8", kcal(milk, Amount.Portion("cup", bd("2"))))
        // The glass's own density wins: 200 ml × 1.5 = 300 g, so 600 kcal.
        assertAmount("600", kcal(milk, Amount.Portion("glass", bd("1"))))
        // A gram portion needs no density: 3 × 15 g = 45 g, so 90 kcal.
        assertAmount("90", kcal(milk, Amount.Portion("spoon", bd("3"))))
    }

    @Test
    fun badAmountsFailAsCalculationErrors() {
        // A volume without a density, an unknown portion name, zero grams and a negative count
        // each throw FoodCalculationException.
        listOf(
            oats to Amount.Volume(bd("100")),
            oats to Amount.Portion("bowl", bd("1")),
            oats to Amount.Weight(BigDecimal.ZERO),
            milk to Amount.Portion("cup", bd("-1")),
        ).forEach { (food, amount) ->
            assertThrows("$amount", FoodCalculationException::class.java) { FoodCalculator.portion(food, amount) }
        }
    }

    @Test
    fun theGramCapAppliesAfterCountAndDensity() {
        // Exactly 20 000 g is still accepted.
        assertAmount("20000", FoodCalculator.portion(oats, Amount.Weight(bd("20000"))).quantity.inGrams())
        assertThrows(FoodCalculationException::class.java) {
            // 1334 spoons of 15 g make 20 010 g, so the count is multiplied out before the cap is
            // checked.
            FoodCalculator.portion(milk, Amount.Portion("spoon", bd("1334")))
        }
        // 19 500 ml is below 20 000, but 19 500 × 1.03 = 20 085 g is over the cap.
        assertThrows(FoodCalculationException::class.java) { FoodCalculator.portion(milk, Amount.Volume(bd("19500"))) }
    }

    @Test
    fun recipeTotalsKeepUnknownNutrientsUnknown() {
        // Oats give 380 kcal and 13 g protein; 200 ml of milk is 206 g, adding 412 kcal and 20.6 g
        // protein.
        val total = FoodCalculator.recipeTotal(porridge, foods::get)
        assertAmount("792", total.kcal)
        assertAmount("33.6", total.proteinG)
        // Milk has no carbohydrate figure, so the total stays unknown even though oats have 60 g.
        assertNull(total.carbohydrateG)
        // One of two servings is half of 792.
        assertAmount("396", FoodCalculator.recipeServings(porridge, bd("1"), foods::get).kcal)
        // Zero servings and 100.01 servings both fail.
        listOf("0", "100.01").forEach {
            assertThrows(it, FoodCalculationException::class.java) {
                FoodCalculator.recipeServings(porridge, bd(it), foods::get)
            }
        }
    }

    @Test
    fun ingredientsMustResolveToTheirExactRevision() {
        val missing = assertThrows(FoodCalculationException::class.java) {
            // This resolver finds only oats, and the error names the missing ingredient and its
            // revision.
            FoodCalculator.recipeTotal(porridge) { ref: FoodRef -> foods[ref].takeIf { ref.id == "oats" } }
        }
        assertEquals("Ingredient milk revision 1 is not available", missing.message)
        assertThrows(FoodCalculationException::class.java) {
            // The food is found under the reference, but its revision 3 does not match the line's
            // revision 1.
            FoodCalculator.recipeTotal(porridge) { ref -> foods[ref]?.copy(revision = 3) }
        }
    }

    @Test
    fun foodItemsRefuseImpossibleFigures() {
        // Builds a food with no nutrients, density or portions unless they are given.
        fun food(
            nutrients: Nutrients = Nutrients(),
            density: String? = null,
            portions: List<PortionUnit> = emptyList(),
        ) = FoodItem("x", 1, "X", nutrients, density?.let(::bd), portions)
        // The largest figures a food may have.
        food(
            Nutrients(
                kcal = bd("900"), proteinG = bd("40"), carbohydrateG = bd("50"), fatG = bd("10"), fibreG = bd("100"),
            ),
            density = "5",
        )
        val cup = PortionUnit("cup", FoodQuantity(bd("240"), QuantityUnit.MILLILITRE))
        // In order: kcal above 900, protein, carbohydrate and fat summing to 105 g, fibre above
        // 100, density 0, density above 5, a millilitre portion with no density anywhere, and the
        // same portion twice.
        listOf(
            { food(Nutrients(kcal = bd("900.1"))) },
            { food(Nutrients(proteinG = bd("40"), carbohydrateG = bd("50"), fatG = bd("15"))) },
            { food(Nutrients(fibreG = bd("100.1"))) },
            { food(density = "0") },
            { food(density = "5.01") },
            { food(portions = listOf(cup)) },
            { food(density = "1", portions = listOf(cup, cup)) },
        ).forEachIndexed { index, build ->
            assertThrows("case $index", IllegalArgumentException::class.java) { build() }
        }
    }
}
