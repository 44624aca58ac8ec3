/*
 * Holds the user's prompt limits as an immutable value that cannot be constructed with
 * out-of-range spacing, cap or snooze settings; pausedAt tells whether a given clock time falls
 * inside a pause.
 */
package eu.z4.core.model

import java.time.LocalTime

/**
 * Guardrails so a schedule can never become a nag loop: quiet hours, spacing,
 * the daily cap and the snooze limits bound how often prompts can fire.
 */
data class PromptPolicy(
    val enabled: Boolean = false,
    /** When nothing fires. Wraps midnight. */
    val quietHours: QuietHours? = QuietHours(LocalTime.of(21, 0), LocalTime.of(8, 0)),
    /** Minimum minutes between any two prompts. */
    val minGapMinutes: Int = 120,
    /** Most prompts in a day, 1–24. */
    val dailyCap: Int = 3,
    /** Minutes a snoozed prompt waits, 1–240. */
    val snoozeMinutes: Int = 15,
    /** How often one prompt may be snoozed, 0–3. */
    val maxSnoozes: Int = 1,
    /** Prompts are paused while the current time is before this instant. */
    val pausedUntilMs: Long? = null,
) {
    /**
     * This runs on every construction, including copy(), so an edited policy with a bad value
     * throws IllegalArgumentException and is never created.
     */
    init {
        require(minGapMinutes in 1..1440) { "Spacing is 1–1440 minutes" }
        require(dailyCap in 1..24) { "Daily limit is 1–24" }
        require(snoozeMinutes in 1..240) { "Snooze is 1–240 minutes" }
        require(maxSnoozes in 0..3) { "Up to 3 snoozes" }
    }

    /**
     * The comparison is strict: with pausedUntilMs 1000, time 999 is paused but 1000 is not, and a
     * null pausedUntilMs never pauses.
     */
    fun pausedAt(nowMs: Long): Boolean = pausedUntilMs != null && nowMs < pausedUntilMs
}
