/*
 * Maps a saved playback position to the resume point.
 */
package eu.z4.core.model

/**
 * Which restored position opens directly. Positions within the final
 * tail of the recording restart from the beginning.
 */
object ResumeRule {
    fun position(positionMs: Long, durationMs: Long): Long {
        if (durationMs <= 0L || positionMs <= 0L) return 0L
        // The tail is the larger of 5 s and 2% of the duration, so in a 600 000 ms recording a
        // position of 590 000 ms resumes at 0.
        val tail = maxOf(5_000L, durationMs / 50L)
        return if (positionMs < durationMs - tail) positionMs.coerceAtMost(durationMs) else 0L
    }
}
