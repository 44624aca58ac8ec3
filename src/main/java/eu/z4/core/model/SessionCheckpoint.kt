package eu.z4.core.model

/**
 * The recovery checkpoint: where a session stood, so an interrupted run can be resumed or its
 * interruption recorded.
 */
data class SessionCheckpoint(
    val sessionId: String,
    val plan: SessionPlan,
    val status: SessionStatus,
    val phaseIndex: Int,
    val revision: Long,
    val phaseElapsedMs: Long,
    val completedPhases: List<PhaseRecord>,
    val interruptedAttempts: List<InterruptedAttempt> = emptyList(),
    /**
     * Reps actually done in the current phase, if they were entered. Null when they weren't.
     */
    val phaseActualReps: Int? = null,
    /**
     * The listened duration of the current phase, in ms, if any. Null when none was recorded.
     */
    val phaseListenedMs: Long? = null
)
