package eu.z4.core.session

/**
 * The closed set of things a runner can do to the engine.
 */
sealed interface SessionCommand {

    /** Starts the session. */
    object Start : SessionCommand

    /** Pauses the session. */
    object Pause : SessionCommand

    /** Resumes a paused session. */
    object Resume : SessionCommand

    /** One scheduler tick. */
    object Tick : SessionCommand

    /** Manually complete the current phase. */
    object CompletePhase : SessionCommand

    /** Manually skip the current phase without completing it. */
    object Skip : SessionCommand

    /** Restart the current phase from scratch. */
    object RestartPhase : SessionCommand

    /** Gracefully stop the session. */
    object Stop : SessionCommand

    /** Finishes an interrupted session. */
    object FinishInterrupted : SessionCommand

    /** User-initiated interruption, with the given [reason]. */
    data class Interrupt(val reason: String) : SessionCommand

    /**
     * Records listening progress for an active media phase.
     */
    data class MediaListened(
        val sessionId: String,
        val phaseId: String,
        val attempt: Int,
        val listenedMs: Long,
    ) : SessionCommand

    /**
     * Marks the active media phase as ended by the media driver, optionally with
     * the listened duration.
     */
    data class MediaEnded(
        val sessionId: String,
        val phaseId: String,
        val attempt: Int,
        val listenedMs: Long? = null,
    ) : SessionCommand

    /**
     * Records the actual rep count; `null` means no count was given.
     */
    data class SetActualReps(val actual: Int?) : SessionCommand
}
