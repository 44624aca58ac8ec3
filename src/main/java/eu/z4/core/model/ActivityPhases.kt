/*
 * Turns an activity definition and its configuration into the flat, ordered list of phases a
 * session runs, and predicts how many phases that list will hold. count must mirror expand's
 * branches: sets with rests between them, breathing cycles with optional holds, repeated rounds of
 * steps, or a single phase. Every phase is built by expandPhase, which prefixes the step id to a
 * suffix and converts seconds to milliseconds.
 */
package eu.z4.core.model

import java.util.Collections

object ActivityPhases {
    // Number of phases that expand() produces for this configuration.
    fun count(activity: ActivityDefinition, config: ActivityConfig): Int = when (activity.execution) {
        ExecutionType.REPETITIONS, ExecutionType.TIMED, ExecutionType.POSE -> {
            // Rests sit only between sets, so 3 sets with REST_S 30 give 3 + 2 = 5 phases, and 3
            // with no rest.
            val sets = config.get(Param.SETS) ?: 1; val rest = config.get(Param.REST_S) ?: 0; sets + (if (rest > 0) sets - 1 else 0)
        }
        // Each cycle is an inhale and an exhale plus one phase per positive hold, so 4 cycles with
        // only HOLD_IN_S set give 4 × 3 = 12.
        ExecutionType.BREATHING -> { val cycles = config.value(Param.CYCLES); cycles * (2 + listOf(Param.HOLD_IN_S, Param.HOLD_OUT_S).count { (config.get(it) ?: 0) > 0 }) }
        ExecutionType.SEQUENCE -> { val rounds = config.value(Param.ROUNDS); activity.steps.size * rounds }
        ExecutionType.USER_TIMED, ExecutionType.AUDIO, ExecutionType.CHECK_IN -> 1
    }

    /**
     * A missing parameter fails with IllegalArgumentException naming it, rather than falling back
     * to a default.
     */
    private fun ActivityConfig.value(param: Param): Int = requireNotNull(get(param)) { "${param.name} is required" }

    // Expands an activity into concrete phases. Loops are written out. Inserted phases
    // (rest/hold) get ids derived from the step id and their position.
    fun expand(activity: ActivityDefinition, config: ActivityConfig, step: String, language: String = "en"): List<PhaseSpec> {
        val title = activity.title.text(language)
        val instruction = activity.instructions.firstOrNull()?.text(language)
        // The first instruction is appended after the title; with no instructions the title is
        // used alone.
        val phaseTitle = instruction?.let { "$title: $it" } ?: title
        val out = mutableListOf<PhaseSpec>()
        when (activity.execution) {
            ExecutionType.REPETITIONS -> expandSets(config, out, title, step, activity) { n ->
                expandPhase(step, activity, "set$n", PhaseType.REPS, CompletionMode.USER, phaseTitle, reps = config.value(Param.REPS))
            }
            ExecutionType.TIMED -> expandSets(config, out, title, step, activity) { n ->
                expandPhase(step, activity, "move$n", PhaseType.TIMED_MOVE, CompletionMode.TIMED, phaseTitle, durationS = config.value(Param.DURATION_S), distance = config.get(Param.DISTANCE_M))
            }
            ExecutionType.POSE -> expandSets(config, out, title, step, activity) { n ->
                expandPhase(step, activity, "pose$n", PhaseType.POSE, CompletionMode.TIMED, phaseTitle, durationS = config.value(Param.DURATION_S))
            }
            ExecutionType.BREATHING -> {
                // A missing CYCLES throws, and 0 cycles yields an empty list, matching count.
                val cycles = config.value(Param.CYCLES)
                for (n in 1..cycles) {
                    out += expandPhase(step, activity, "in$n", PhaseType.INHALE, CompletionMode.TIMED, "Breathe in", durationS = config.value(Param.INHALE_S))
                    // Holds are added only when positive, and in the same place count assumes:
                    // after inhale, after exhale.
                    config.get(Param.HOLD_IN_S)?.takeIf { it > 0 }?.let { out += expandPhase(step, activity, "hold-in$n", PhaseType.BREATH_HOLD, CompletionMode.TIMED, "Pause", durationS = it) }
                    out += expandPhase(step, activity, "out$n", PhaseType.EXHALE, CompletionMode.TIMED, "Breathe out", durationS = config.value(Param.EXHALE_S))
                    config.get(Param.HOLD_OUT_S)?.takeIf { it > 0 }?.let { out += expandPhase(step, activity, "hold-out$n", PhaseType.BREATH_HOLD, CompletionMode.TIMED, "Pause", durationS = it) }
                }
            }
            ExecutionType.SEQUENCE -> {
                val rounds = config.value(Param.ROUNDS)
                for (n in 1..rounds) for (s in activity.steps) {
                    // Ids carry both round and step id, such as "s.r2.a", so repeated steps stay
                    // distinct; durations come from the step, not the config.
                    out += expandPhase(step, activity, "r$n.${s.id}", PhaseType.TIMED_MOVE, CompletionMode.TIMED, "$title: ${s.instruction.text(language)}", durationS = s.durationS)
                }
            }
            ExecutionType.USER_TIMED -> out += expandPhase(step, activity, "open", PhaseType.USER_TIMED, CompletionMode.USER, phaseTitle, distance = config.get(Param.DISTANCE_M))
            ExecutionType.AUDIO -> out += expandPhase(step, activity, "audio", PhaseType.AUDIO, CompletionMode.MEDIA_END, title)
            ExecutionType.CHECK_IN -> {
                // A definition without a journal throws here.
                out += expandPhase(step, activity, "check-in", PhaseType.CHECK_IN, CompletionMode.USER, requireNotNull(activity.journal).text(language))
            }
        }
        // Callers get a read-only view and cannot alter the expanded phases.
        return Collections.unmodifiableList(out)
    }

    private fun expandPhase(
        step: String, activity: ActivityDefinition, suffix: String, type: PhaseType, mode: CompletionMode, titleText: String,
        durationS: Int? = null, reps: Int? = null, distance: Int? = null,
    ): PhaseSpec {
        // Only AUDIO phases carry the recording id, and 30 s becomes 30000 ms.
        return PhaseSpec("$step.$suffix", type, mode, durationS?.times(1000L), titleText, reps, activity.module, activity.ref, step, if (type == PhaseType.AUDIO) activity.recordingId else null, distance)
    }

    // Expands a sets/rest loop: one phase per set, with a rest phase between sets
    // when REST_S is positive.
    private fun expandSets(config: ActivityConfig, out: MutableList<PhaseSpec>, title: String, step: String, activity: ActivityDefinition, build: (Int) -> PhaseSpec) {
        val sets = config.get(Param.SETS) ?: 1; val rest = config.get(Param.REST_S) ?: 0
        // No rest follows the last set, so 3 sets give set1, rest1, set2, rest2, set3.
        for (n in 1..sets) { out += build(n); if (rest > 0 && n < sets) out += expandPhase(step, activity, "rest$n", PhaseType.REST, CompletionMode.TIMED, "$title: rest", durationS = rest) }
    }
}
