/*
 * Shared horizon, tolerance and retention constants, plus the key that names one schedule's
 * occurrence on one date.
 */
package eu.z4.core.model

import java.time.LocalDate

/** Constants that several layers must agree on. */
object PromptRules {
    /** How far ahead prompts are materialised. */
    const val HORIZON_DAYS = 8L

    /** How long a notice stays actionable past its start. */
    const val LATE_TOLERANCE_MS = 30L * 60L * 1000L

    /** How long before its start a notice is posted. */
    const val APPROACH_MS = 20L * 60L * 1000L

    /** Past events kept for export and the in-app history. */
    const val KEEP_EVENTS_DAYS = 30L

    /**
     * Joins the id and the ISO date with '@', so each schedule gets exactly one key per calendar
     * day.
     */
    fun occurrence(scheduleId: String, date: LocalDate): String = "$scheduleId@$date"
}
