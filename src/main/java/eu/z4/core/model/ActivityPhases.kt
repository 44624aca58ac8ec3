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
    fun count(a: ActivityDefinition, c: ActivityConfig): Int = when (a.execution) {
        ExecutionType.REPETITIONS, ExecutionType.TIMED, ExecutionType.POSE -> {
            // Rests sit only between sets, so 3 sets with REST_S 30 give 3 + 2 = 5 phases, and 3
            // with no rest.
            val sets = c.get(Param.SETS) ?: 1; val rest = c.get(Param.REST_S) ?: 0; sets + (if (rest > 0) sets - 1 else 0)
        }
        // Each cycle is an inhale and an exhale plus one phase per positive hold, so 4 cycles with
        // only HOLD_IN_S set give 4 × 3 = 12.
        ExecutionType.BREATHING -> { val cycles = c.value(Param.CYCLES); cycles * (2 + listOf(Param.HOLD_IN_S, Param.HOLD_OUT_S).count { (c.get(it) ?: 0) > 0 }) }
        ExecutionType.SEQUENCE -> { val rounds = c.value(Param.ROUNDS); a.steps.size * rounds }
        ExecutionType.USER_TIMED, ExecutionType.AUDIO, ExecutionType.CHECK_IN -> 1
    }

    /**
     * A missing parameter fails with IllegalArgumentException naming it, rather than falling back
     * to a default.
     */
    private fun ActivityConfig.value(p: Param): Int = requireNotNull(get(p)) { "${p.name} is required" }

    // Expands an activity into concrete phases. Loops are written out. Inserted phases
    // (rest/hold) get ids derived from the step id and their position.
    fun expand(a: ActivityDefinition, c: ActivityConfig, step: String, language: String = "en"): List<PhaseSpec> {
        val title = a.title.text(language)
        val instruction = a.instructions.firstOrNull()?.text(language)
        // The first instruction is appended after the title; with no instructions the title is
        // used alone.
        val phaseTitle = instruction?.let { "$title: $it" } ?: title
        val out = mutableListOf<PhaseSpec>()
        when (a.execution) {
            ExecutionType.REPETITIONS -> expandSets(c, out, title, step, a) { n ->
                expandPhase(step, a, "set$n", PhaseType.REPS, CompletionMode.USER, phaseTitle, reps = c.value(Param.REPS))
            }
            ExecutionType.TIMED -> expandSets(c, out, title, step, a) { n ->
                expandPhase(step, a, "move$n", PhaseType.TIMED_MOVE, CompletionMode.TIMED, phaseTitle, durationS = c.value(Param.DURATION_S), distance = c.get(Param.DISTANCE_M))
            }
            ExecutionType.POSE -> expandSets(c, out, title, step, a) { n ->
                expandPhase(step, a, "pose$n", PhaseType.POSE, CompletionMode.TIMED, phaseTitle, durationS = c.value(Param.DURATION_S))
            }
            ExecutionType.BREATHING -> {
                // A missing CYCLES throws, and 0 cycles yields an empty list, matching count.
                val cycles = c.value(Param.CYCLES)
                for (n in 1..cycles) {
                    out += expandPhase(step, a, "in$n", PhaseType.INHALE, CompletionMode.TIMED, "Breathe in", durationS = c.value(Param.INHALE_S))
                    // Holds are added only when positive, and in the same place count assumes:
                    // after inhale, after exhale.
                    c.get(Param.HOLD_IN_S)?.takeIf { it > 0 }?.let { out += expandPhase(step, a, "hold-in$n", PhaseType.BREATH_HOLD, CompletionMode.TIMED, "Pause", durationS = it) }
                    out += expandPhase(step, a, "out$n", PhaseType.EXHALE, CompletionMode.TIMED, "Breathe out", durationS = c.value(Param.EXHALE_S))
                    c.get(Param.HOLD_OUT_S)?.takeIf { it > 0 }?.let { out += expandPhase(step, a, "hold-out$n", PhaseType.BREATH_HOLD, CompletionMode.TIMED, "Pause", durationS = it) }
                }
            }
            ExecutionType.SEQUENCE -> {
                val rounds = c.value(Param.ROUNDS)
                for (n in 1..rounds) for (s in a.steps) {
                    // Ids carry both round and step id, such as "s.r2.a", so repeated steps stay
                    // distinct; durations come from the step, not the config.
                    out += expandPhase(step, a, "r$n.${s.id}", PhaseType.TIMED_MOVE, CompletionMode.TIMED, "$title: ${s.instruction.text(language)}", durationS = s.durationS)
                }
            }
            ExecutionType.USER_TIMED -> out += expandPhase(step, a, "open", PhaseType.USER_TIMED, CompletionMode.USER, phaseTitle, distance = c.get(Param.DISTANCE_M))
            ExecutionType.AUDIO -> out += expandPhase(step, a, "audio", PhaseType.AUDIO, CompletionMode.MEDIA_END, title)
            ExecutionType.CHECK_IN -> {
                // A definition without a journal throws here.
                out += expandPhase(step, a, "check-in", PhaseType.CHECK_IN, CompletionMode.USER, requireNotNull(a.journal).text(language))
            }
        }
        // Callers get a read-only view and cannot alter the expanded phases.
        return Collections.unmodifiableList(out)
    }

    private fun expandPhase(
        step: String, a: ActivityDefinition, suffix: String, type: PhaseType, mode: CompletionMode, titleText: String,
        durationS: Int? = null, reps: Int? = null, distance: Int? = null,
    ): PhaseSpec {
        // Only AUDIO phases carry the recording id, and 30 s becomes 30000 ms.
        return PhaseSpec("$step.$suffix", type, mode, durationS?.times(1000L), titleText, reps, a.module, a.ref, step, if (type == PhaseType.AUDIO) a.recordingId else null, distance)
    }

    // Expands a sets/rest loop: one phase per set, with a rest phase between sets
    // when REST_S is positive.
    private fun expandSets(c: ActivityConfig, out: MutableList<PhaseSpec>, title: String, step: String, a: ActivityDefinition, build: (Int) -> PhaseSpec) {
        val sets = c.get(Param.SETS) ?: 1; val rest = c.get(Param.REST_S) ?: 0
        // No rest follows the last set, so 3 sets give set1, rest1, set2, rest2, set3.
        for (n in 1..sets) { out += build(n); if (rest > 0 && n < sets) out += expandPhase(step, a, "rest$n", PhaseType.REST, CompletionMode.TIMED, "$title: rest", durationS = rest) }
    }
}
