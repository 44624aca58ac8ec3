/*
 * Segment kinds for a timer timeline: a bell instant, or a silent span.
 */
package eu.z4.core.model

sealed interface TimerSegment { val atMs: Long
    data class Bell(override val atMs: Long) : TimerSegment
    data class Silence(override val atMs: Long, val durationMs: Long) : TimerSegment
}
