/*
 * Bell settings for a timed session, checked when built.
 */
package eu.z4.core.model

/**
 * Bells for a timed session: an opening bell, an optional interval bell, and an ending bell.
 */
data class TimerBells(
    val opening: Boolean = true,
    /** null = no interval bell. */
    val intervalMinutes: Int? = null,
    val ending: Boolean = true,
) {
    /**
     * Null passes; 0 or 121 throws IllegalArgumentException.
     */
    init { require(intervalMinutes == null || intervalMinutes in 1..120) { "Interval is 1–120 minutes" } }
}
