/*
 * Formats a listened or planned duration as a clock reading: m:ss below an hour, h:mm:ss from an
 * hour on.
 */
package example.z4.mentalization

import java.util.Locale

/**
 * [ms] as a clock reading, whole seconds rounded down: 75_900 gives "1:15", 3_600_000 gives
 * "1:00:00".
 */
fun clock(ms: Long): String {
    val seconds = ms / 1000
    val hours = seconds / 3600
    val minutes = seconds % 3600 / 60
    return if (hours > 0) String.format(Locale.ROOT, "%d:%02d:%02d", hours, minutes, seconds % 60)
    else String.format(Locale.ROOT, "%d:%02d", minutes, seconds % 60)
}
