/*
 * Holds one fast as epoch-millisecond instants plus a zone and validates them on construction. A
 * null end marks the fast open. It reports the elapsed time and whether the fast has run long
 * enough to need review.
 */
package eu.z4.core.model

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

/**
 * A fast. Open while [endedAtMs] is null.
 *
 * [zoneId] must name a valid time zone; the instants are epoch milliseconds.
 */
data class FastingRecord(
    val id: String,
    val revision: Int,
    val startedAtMs: Long,
    val endedAtMs: Long?,
    val zoneId: String,
    val plannedEndMs: Long? = null,
    val note: String = "",
) {
    /**
     * Each require throws IllegalArgumentException, so no record can have a blank id, a revision
     * below 1, an end not after its start, or a note over 2000 characters.
     */
    init {
        require(id.isNotBlank() && revision >= 1)
        // The call exists only for its check: java.time throws if the zone string cannot be
        // parsed, and the result is discarded.
        ZoneId.of(zoneId)
        // The range includes both ends, because until MAX_EPOCH_MS + 1 admits MAX_EPOCH_MS itself.
        require(startedAtMs in MIN_EPOCH_MS until MAX_EPOCH_MS + 1) { "Start time is out of range" }
        if (endedAtMs != null) {
            require(endedAtMs in MIN_EPOCH_MS until MAX_EPOCH_MS + 1 && endedAtMs > startedAtMs) {
                "A fast ends after it starts"
            }
        }
        if (plannedEndMs != null) {
            require(plannedEndMs in MIN_EPOCH_MS until MAX_EPOCH_MS + 1 && plannedEndMs > startedAtMs)
        }
        require(note.length <= 2000)
    }

    val open: Boolean get() = endedAtMs == null

    /** Elapsed time at [nowMs]. Never negative. */
    fun duration(nowMs: Long): Duration {
        val end = endedAtMs ?: nowMs
        // If an open fast's nowMs is at or before its start, this returns zero instead of a
        // negative span.
        if (end <= startedAtMs) return Duration.ZERO
        return Duration.between(Instant.ofEpochMilli(startedAtMs), Instant.ofEpochMilli(end))
    }

    /**
     * True when a fast has run longer than [REVIEW_AFTER].
     */
    fun needsReview(nowMs: Long): Boolean = duration(nowMs) > REVIEW_AFTER

    /**
     * This lets FastingRules treat an open fast as reaching without end.
     */
    internal val endOrMax: Long get() = endedAtMs ?: Long.MAX_VALUE

    companion object {
        const val MIN_EPOCH_MS: Long = 946_684_800_000L       // 2000-01-01
        const val MAX_EPOCH_MS: Long = 7_258_118_400_000L     // 2200-01-01

        /** How long a fast may run before it needs review. */
        val REVIEW_AFTER: Duration = Duration.ofDays(7)
    }
}
