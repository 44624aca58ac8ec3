/*
 * Describes a food whose nutrient values are per 100 g and checks every field in `init`. Any
 * instance that exists has therefore passed all checks, and a failing check throws
 * `IllegalArgumentException` from `require`. `density()` is what millilitre conversions call.
 */
package eu.z4.core.model

import java.math.BigDecimal

/** A food with its nutrients per 100 g, optional density and named portions. */
public data class FoodItem(
    val id: String,
    val revision: Int,
    val name: String,
    val nutrientsPer100g: Nutrients,
    /** Density in g/ml, needed to log by millilitre. */
    val gramsPerMl: BigDecimal? = null,
    val portions: List<PortionUnit> = emptyList(),
    val source: NutritionSource? = null,
) {
    /**
     * Built fresh on each read, so two revisions of one id give different refs.
     */
    val ref: FoodRef get() = FoodRef(id, revision)

    init {
        require(FoodIds.valid(id)) { "Invalid food id" }
        require(revision >= 1)
        // Length counts UTF-16 characters.
        require(name.isNotBlank() && name.length <= FoodLimits.MAX_NAME) { "Name is 1–${FoodLimits.MAX_NAME} characters" }
        // Zero is rejected and exactly 5 is accepted.
        require(
            gramsPerMl == null ||
                (gramsPerMl.signum() > 0 && gramsPerMl <= BigDecimal("5")),
        ) { "Density must be above 0 and at most 5 g/ml" }
        // Names are compared exactly, so "Cup" and "cup" count as different names.
        require(
            portions.size <= FoodLimits.MAX_PORTIONS &&
                portions.map { it.name }.distinct().size == portions.size,
        ) { "Portion names must be unique" }
        // A missing kcal value skips this check.
        nutrientsPer100g.kcal?.let {
            require(it <= FoodLimits.MAX_KCAL_PER_100G) {
                "More than ${FoodLimits.MAX_KCAL_PER_100G} kcal per 100 g is not possible"
            }
        }
        // Fibre is capped on its own here but is left out of the combined total below.
        listOfNotNull(
            nutrientsPer100g.proteinG,
            nutrientsPer100g.carbohydrateG,
            nutrientsPer100g.fatG,
            nutrientsPer100g.fibreG,
        ).forEach {
            require(it <= FoodLimits.MAX_GRAMS_PER_100G) {
                "A nutrient cannot exceed 100 g per 100 g"
            }
        }
        // Each value can be under 100 while the sum is not: 40 + 50 + 15 = 105 fails.
        require(
            listOfNotNull(
                nutrientsPer100g.proteinG,
                nutrientsPer100g.carbohydrateG,
                nutrientsPer100g.fatG,
            ).fold(BigDecimal.ZERO) { acc, e -> acc + e } <= FoodLimits.MAX_GRAMS_PER_100G,
        ) { "Protein, carbohydrate and fat together exceed 100 g per 100 g" }
        portions.forEach {
            // A non-gram portion passes if it carries its own density or the food has one.
            require(it.quantity.unit == QuantityUnit.GRAM || it.quantity.gramsPerMl != null || gramsPerMl != null) {
                "Portion ${it.name} needs a density"
            }
        }
    }

    /** Returns the density, or throws if this food has none. */
    fun density(): BigDecimal = gramsPerMl ?: throw FoodCalculationException(
        "$name has no density; log it in grams",
    )
}
