/*
 * Describes one planned phase and refuses, at construction, any mix of fields that contradicts its
 * type. The type fixes the completion mode, and the completion mode decides whether a duration
 * exists. Only AUDIO carries a recording id and optional pin, and the reps and distance targets
 * are tied to their own types.
 */
package eu.z4.core.model

/** One planned phase. */
data class PhaseSpec(
    val id: String,
    val type: PhaseType,
    val completion: CompletionMode,
    val durationMs: Long? = null,
    val label: String = id,
    val targetReps: Int? = null,
    val module: Z4Module? = null,
    val activity: ActivityRef? = null,
    val step: String? = null,
    val recordingId: String? = null,
    /** Distance target in metres, only for TIMED_MOVE and USER_TIMED phases. */
    val targetDistanceM: Int? = null,
    /** Pin of the recording an AUDIO phase plays; its id matches [recordingId]. */
    val recording: RecordingPin? = null,
) {
    init {
        require(id.isNotBlank() && label.isNotBlank())
        // Only TIMED phases have a duration, from 1 ms up to 86,400,000 ms (24 hours); USER and
        // MEDIA_END phases must leave it null.
        require(if (completion == CompletionMode.TIMED) {
            durationMs != null && durationMs in 1..SessionLimits.MAX_PHASE_DURATION_MS
        } else durationMs == null)
        // Completion mode is not a free choice: for example, REST, INHALE or POSE fall to the else
        // branch and must be TIMED.
        val fixedCompletion = when (type) {
            PhaseType.PREPARE, PhaseType.REPS, PhaseType.RETENTION, PhaseType.CHECK_IN,
            PhaseType.USER_TIMED -> CompletionMode.USER
            PhaseType.AUDIO -> CompletionMode.MEDIA_END
            else -> CompletionMode.TIMED
        }
        require(completion == fixedCompletion) { "$type requires $fixedCompletion completion" }
        require(targetReps == null || (type == PhaseType.REPS && targetReps in 1..SessionLimits.MAX_TARGET_REPS))
        require(module == null || module.assignable) { "Reserved module ${module?.id}" }
        // The equality runs both ways, so an AUDIO phase without a recordingId fails, as does any
        // other type with one.
        require((type == PhaseType.AUDIO) == (recordingId != null)) {
            "AUDIO phases, and only they, carry a recordingId"
        }
        require(recordingId == null || ContentIds.valid(recordingId))
        require(recording == null || (type == PhaseType.AUDIO && recording.id == recordingId)) {
            "A recording pin belongs to its AUDIO phase"
        }
        require(step == null || ContentIds.valid(step))
        require(targetDistanceM == null ||
            (type in setOf(PhaseType.TIMED_MOVE, PhaseType.USER_TIMED) && targetDistanceM in 1..SessionLimits.MAX_DISTANCE_M))
    }

    val isBreathing: Boolean
        get() = type in setOf(
            PhaseType.INHALE,
            PhaseType.EXHALE,
            PhaseType.RETENTION,
            PhaseType.RECOVERY,
            PhaseType.BREATH_HOLD,
        )
}
