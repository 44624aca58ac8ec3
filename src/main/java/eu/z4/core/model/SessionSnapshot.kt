/*
 * Immutable state of one run through a SessionPlan: the lifecycle status, which phase is current,
 * timing kept as time accrued earlier plus the start of the current segment, and a history of
 * completed phases and cut-short attempts per phase.
 */
package eu.z4.core.model

data class SessionSnapshot(
    val sessionId: String,
    val plan: SessionPlan,
    val status: SessionStatus = SessionStatus.READY,
    val phaseIndex: Int = 0,
    val revision: Long = 0,
    val elapsedBeforeSegmentMs: Long = 0,
    val segmentStartedAtMs: Long? = null,
    val completedPhases: List<PhaseRecord> = emptyList(),
    val interruptionReason: String? = null,
    /** Attempts that were cut short, each tagged with the phase it belongs to. */
    val interruptedAttempts: List<InterruptedAttempt> = emptyList(),
    /** Reps actually done / time actually listened for the current phase, when recorded. */
    val phaseActualReps: Int? = null,
    val phaseListenedMs: Long? = null,
) {
    /**
     * Null once phaseIndex is past the last phase, for example index 3 in a three-phase plan.
     */
    val currentPhase: PhaseSpec? get() = plan.phases.getOrNull(phaseIndex)

    /** Number of interrupted attempts recorded for [phaseId]. */
    fun attemptOf(phaseId: String): Int =
        interruptedAttempts.count { it.phaseId == phaseId }

    /**
     * Only COMPLETED and STOPPED count as terminal; PAUSED and INTERRUPTED do not.
     */
    val isTerminal: Boolean
        get() = status == SessionStatus.COMPLETED || status == SessionStatus.STOPPED
}
