/*
 * Derives meal timing from timestamps: the span between a day's first and latest meal, and the
 * time since the newest meal.
 */
package eu.z4.core.model

import java.time.Duration
import java.time.Instant

/** The first and last meals on a day, and the span between them. */
data class EatingWindow(val firstMealAtMs: Long, val lastMealAtMs: Long) {
    val length: Duration get() = Duration.between(Instant.ofEpochMilli(firstMealAtMs), Instant.ofEpochMilli(lastMealAtMs))

    companion object {
        /** No window with fewer than two meals. */
        fun of(day: FoodDay): EatingWindow? {
            val first = day.firstMeal ?: return null
            val last = day.latestMeal ?: return null
            // One meal gives the same meal at both ends, matched by id, so no window.
            return if (first.id == last.id) null else EatingWindow(first.eatenAtMs, last.eatenAtMs)
        }

        /** Elapsed time since the newest meal at or before [nowMs]. */
        fun sinceLastMeal(meals: List<LoggedMeal>, nowMs: Long): Duration? {
            // Later meals are dropped first so the duration is never negative; no eligible meal
            // gives null.
            return meals
                .filter { it.eatenAtMs <= nowMs }
                .maxByOrNull { it.eatenAtMs }
                ?.let { Duration.between(Instant.ofEpochMilli(it.eatenAtMs), Instant.ofEpochMilli(nowMs)) }
        }
    }
}
