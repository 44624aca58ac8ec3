/*
 * Answers start and overlap questions against a list of existing fasts. Each fast spans from its
 * start to its end, or has no end while it is open.
 */
package eu.z4.core.model

/**
 * Rules over the existing fasts, kept apart from the record they concern.
 */
object FastingRules {
    /**
     * Intervals are half-open: [0,10) and [10,20) share only an endpoint, so 10 < 10 fails and
     * they do not overlap.
     */
    private fun overlap(aStart: Long, aEnd: Long, b: FastingRecord): Boolean =
        aStart < b.endOrMax && b.startedAtMs < aEnd

    /**
     * True when a fast may start at [startMs]: no fast is open and none
     * reaches past [startMs].
     */
    fun canStart(existing: List<FastingRecord>, startMs: Long): Boolean =
        existing.none { it.open || overlap(startMs, Long.MAX_VALUE, it) }

    /**
     * True when [candidate] covers time that another fast already covers.
     *
     * An open fast reaches without end.
     */
    fun overlaps(existing: List<FastingRecord>, candidate: FastingRecord): Boolean =
        existing.any { it.id != candidate.id && overlap(candidate.startedAtMs, candidate.endOrMax, it) }

    /**
     * The meals eaten while this fast ran.
     *
     * A still-open fast runs until [nowMs].
     */
    fun mealsDuring(record: FastingRecord, meals: List<LoggedMeal>, nowMs: Long): List<LoggedMeal> =
        meals.filter { it.eatenAtMs >= record.startedAtMs && it.eatenAtMs < (record.endedAtMs ?: nowMs) }
}
