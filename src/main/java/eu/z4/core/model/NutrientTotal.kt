/*
 * Sums one nutrient across logged meals and counts the meals that do not report it separately.
 */
package eu.z4.core.model

import java.math.BigDecimal

/**
 * Nutrient aggregate: the sum of known values plus the number of meals
 * without one. Unknown values never contribute 0.
 */
data class NutrientTotal(
    val known: BigDecimal,
    val knownMeals: Int,
    val unknownMeals: Int,
) {
    val partial get() = unknownMeals > 0
    val hasAnyValue get() = knownMeals > 0

    companion object {
        fun of(meals: List<LoggedMeal>, pick: (Nutrients) -> BigDecimal?): NutrientTotal {
            val values = meals.map { pick(it.knownNutrients) }
            // Values 2.5, null and 1.0 give known 3.5, knownMeals 2 and unknownMeals 1, so partial
            // is true; an empty list gives zero and hasAnyValue false.
            return NutrientTotal(
                known = values.filterNotNull().fold(BigDecimal.ZERO, BigDecimal::add),
                knownMeals = values.count { it != null },
                unknownMeals = values.count { it == null },
            )
        }
    }
}
