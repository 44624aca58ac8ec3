/*
 * Checks whether a time of day falls inside a daily quiet window.
 */
package eu.z4.core.model

import java.time.LocalTime

/**
 * A daily quiet window, HH:MM–HH:MM in local time.
 * Wraps midnight when [end] is before [start]. Equal bounds mean
 * no quiet window at all, not a 24-hour one.
 */
data class QuietHours(
    val start: LocalTime,
    val end: LocalTime,
) {
    /**
     * Start counts as inside and end does not: with 22:00–07:00, 06:59 is quiet and 07:00 is not.
     */
    fun contains(time: LocalTime): Boolean = when {
        start == end -> false
        start < end -> !time.isBefore(start) && time.isBefore(end)
        else -> !time.isBefore(start) || time.isBefore(end)
    }
}
