/*
 * Sums the daily totals for a week; no days gives zero, and overflow throws.
 */
package eu.z4.core.model

import java.time.LocalDate

data class WaterWeekSummary(val endingOn: LocalDate, val days: List<WaterDaySummary>) {
    val knownMillilitres: Long
        get() = days.fold(0L) { total, day -> Math.addExact(total, day.knownMillilitres) }
}
