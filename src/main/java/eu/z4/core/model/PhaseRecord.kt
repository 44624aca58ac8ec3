package eu.z4.core.model

/**
 * What one executed phase actually was.
 */
data class PhaseRecord(
    val phaseId: String,
    val elapsedMs: Long,
    val completion: CompletionMode,
    val outcome: PhaseOutcome = PhaseOutcome.COMPLETED,
    val actualReps: Int? = null,

    /**
     * The portion of [elapsedMs] spent listening mid-phase, or `null` when
     * there was none. Stored separately from [elapsedMs].
     */
    val listenedMs: Long? = null,
)
