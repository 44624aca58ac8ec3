/*
 * Builds four totals from one meal list, each through NutrientTotal.of with a selector that picks
 * one field per meal.
 */
package eu.z4.core.model

/** Nutrition totals summed over a list of meals. */
data class DayNutrition(
    val energy: NutrientTotal,
    val protein: NutrientTotal,
    val carbohydrate: NutrientTotal,
    val fat: NutrientTotal,
) {
    companion object {
        /**
         * Each total gets the same list, so all four cover the same meals.
         */
        fun of(meals: List<LoggedMeal>): DayNutrition = DayNutrition(
            energy = NutrientTotal.of(meals) { it.kcal },
            protein = NutrientTotal.of(meals) { it.proteinG },
            carbohydrate = NutrientTotal.of(meals) { it.carbohydrateG },
            fat = NutrientTotal.of(meals) { it.fatG },
        )
    }
}
