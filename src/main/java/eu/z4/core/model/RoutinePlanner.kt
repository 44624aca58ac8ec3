/*
 * Turns a routine into a session plan. problems checks every non-library step against the
 * catalogue and the step's values, and plan refuses any routine that has even one problem. It then
 * expands the steps in order into phases: each library recording becomes one audio phase, and each
 * other step becomes the phases its activity yields. single skips the routine and the checks and
 * expands one activity under the step key "s1".
 */
package eu.z4.core.model

import java.util.Collections

/**
 * Turns a [RoutineDefinition] into a [SessionPlan].
 */
object RoutinePlanner {
    /**
     * Activity reference carried by the phase of a library recording step.
     */
    val LIBRARY_ACTIVITY: ActivityRef = ActivityRef(RoutineStep.LIBRARY_RECORDING, 1)

    /**
     * Why a routine cannot be planned, step by step. Library recording steps are not checked here.
     */
    fun problems(routine: RoutineDefinition, catalogue: ActivityCatalogue): List<RoutineProblem> =
        buildList {
            for (step in routine.steps) {
                // Library steps name no catalogue activity, so looking them up would report them
                // as missing.
                if (step.isLibraryRecording) continue

                val activity = catalogue[step.activityId]
                when {
                    activity == null -> add(RoutineProblem.MissingActivity(step))
                    else -> try {
                        // The resolved config is thrown away; the call is made only to see whether
                        // it throws for these values.
                        ActivityConfig.resolve(activity, step.values)
                    } catch (e: ContentException) {
                        add(RoutineProblem.InvalidConfiguration(step, e.message ?: "Invalid"))
                    }
                }
            }
        }

    /**
     * Throws [ContentException] when any step has a problem or the plan has more than 500 phases.
     */
    fun plan(
        routine: RoutineDefinition,
        catalogue: ActivityCatalogue,
        language: String = "en",
    ): SessionPlan {
        val problems = problems(routine, catalogue)
        if (problems.isNotEmpty()) {
            // The message lists only the failing step keys, not the reasons, which callers can get
            // from problems.
            throw ContentException("Routine ${routine.id} needs review: ${problems.map { it.step.key }}")
        }

        val phases = buildList {
            for (step in routine.steps) {
                // A library recording step becomes a single audio phase.
                val recording = step.recording
                if (recording != null) {
                    add(libraryPhase(step.key, recording))
                    continue
                }

                // This cannot fail here, because problems already rejected every step whose
                // activity is missing.
                val activity = requireNotNull(catalogue[step.activityId])
                addAll(
                    ActivityPhases.expand(
                        activity = activity,
                        config = ActivityConfig.resolve(activity, step.values),
                        // Scoped to the step, not the activity.
                        step = step.key,
                        language = language,
                    ),
                )
            }
        }
        // The limit counts phases after expansion, so a routine with few steps can still exceed it
        // if its activities expand into many phases.
        if (phases.size > SessionLimits.MAX_PHASES) throw ContentException("Routine has more than 500 steps")

        // The title is trimmed, and the fourth argument is passed positionally as null.
        return SessionPlan(
            id = routine.id,
            title = routine.title.trim(),
            revision = routine.revision,
            null,
            phases = Collections.unmodifiableList(phases),
        )
    }

    /**
     * The phase id is the step key with ".audio" appended: step "s2" gives "s2.audio", so it stays
     * unique as long as step keys are.
     */
    fun libraryPhase(step: String, recording: LibraryRecordingRef) = PhaseSpec(
        "$step.audio",
        type = PhaseType.AUDIO,
        completion = CompletionMode.MEDIA_END,
        label = recording.title,
        module = Z4Module.MENTALIZATION,
        activity = LIBRARY_ACTIVITY,
        step = step,
        recordingId = recording.id,
        recording = recording.pin(),
    )

    /** Plans one activity as a single-step session. */
    fun single(
        activity: ActivityDefinition,
        values: Map<Param, Int>,
        planId: String,
        revision: Int,
        title: String,
        language: String = "en",
    ): SessionPlan = SessionPlan(
        id = planId,
        title = title,
        revision = revision,
        null,
        phases = ActivityPhases.expand(
            activity = activity,
            config = ActivityConfig.resolve(activity, values),
            step = "s1",
            language = language,
        ),
    )
}
