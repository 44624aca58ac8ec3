/*
 * Describes a persisted practice checkpoint with timing, zone and optional recovery-copy details.
 * It derives a display key, a terminal state, and observed time summed over completed phases,
 * interrupted attempts and the current phase.
 */
package example.z4.data

import eu.z4.core.model.SessionCheckpoint
import eu.z4.core.model.SessionStatus

data class SavedPractice(val checkpoint: SessionCheckpoint, val startedAtMs: Long, val zoneId: String, val updatedAtMs: Long, val recoveryCopyId: String? = null, val recoveryCreatedAtMs: Long? = null) {
    /**
     * The prefixes keep a recovery copy's key distinct from any session key.
     */
    val displayKey: String get() = recoveryCopyId?.let { "copy:$it" } ?: "session:${checkpoint.sessionId}"
    val terminal: Boolean get() = checkpoint.status == SessionStatus.COMPLETED || checkpoint.status == SessionStatus.STOPPED
    // Sum that clamps at Long.MAX_VALUE instead of overflowing
    val observedMs: Long get() = (checkpoint.completedPhases.map { it.elapsedMs } + checkpoint.interruptedAttempts.map { it.elapsedMs } + checkpoint.phaseElapsedMs).fold(0L) { total, ms -> if (Long.MAX_VALUE - total >= ms) total + ms else Long.MAX_VALUE }
}
