/*
 * Gathers one calendar date's logged meals and water and works out the day's totals each time a
 * property is read. The companion `of` keeps only entries whose `localDate` equals the date and
 * sorts them by time, then id. The primary constructor does neither, so callers using it directly
 * must filter and sort themselves.
 */
package eu.z4.core.model

import java.math.BigDecimal
import java.time.LocalDate

/** One day of eating: the logged meals and water. [of] sorts them oldest first. */
public data class FoodDay(
    val date: LocalDate,
    val meals: List<LoggedMeal>,
    val water: List<WaterEvent>,
) {
    /**
     * Both are null when there are no meals, and `waterMl` is 0 when there is no water.
     */
    public val firstMeal: LoggedMeal? get() = meals.minByOrNull { it.eatenAtMs }
    public val latestMeal: LoggedMeal? get() = meals.maxByOrNull { it.eatenAtMs }
    public val waterMl: Int get() = water.sumOf { it.millilitres }

    /** Nutrition summed over the day's meals. */
    public val nutrition: DayNutrition get() = DayNutrition.of(meals)

    /**
     * Energy total with the number of meals that have an energy value and the number that lack one.
     */
    public val energy: EnergyTotal
        get() {
            // Meals without an energy value are skipped, not counted as zero: 300, null and 450
            // kcal give 750 kcal, with 2 counted and 1 missing.
            val total = meals.mapNotNull { it.energyKcal }.fold(BigDecimal.ZERO) { acc, e -> acc + e }
            return EnergyTotal(
                total,
                meals.count { it.energyKcal != null },
                meals.count { it.energyKcal == null },
            )
        }

    public companion object {
        /**
         * Sorting by id as well gives entries with equal timestamps a fixed order.
         */
        public fun of(date: LocalDate, meals: List<LoggedMeal>, water: List<WaterEvent>): FoodDay =
            FoodDay(
                date = date,
                meals = meals.filter { it.localDate == date }.sortedWith(compareBy({ it.eatenAtMs }, { it.id })),
                water = water.filter { it.localDate == date }.sortedWith(compareBy({ it.drankAtMs }, { it.id })),
            )
    }
}
