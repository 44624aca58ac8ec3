/*
 * Expands a Move template that holds exactly one REPS phase, directly followed by one REST phase,
 * into a plan that repeats that pair once per set. It can also recover the configuration from a
 * plan built this way. create is the only expansion. defaultConfiguration reads the template's own
 * reps and rest and runs create to prove the template expands. configurationOf rebuilds a
 * candidate configuration from a pinned plan and accepts it only if create reproduces that plan
 * exactly.
 */
package eu.z4.core.model

import java.util.Collections

/**
 * Pure expansion of a validated Move template: N repetition sets with explicitly
 * identified rests between them. Zero rest deliberately creates no zero phase.
 */
object MoveSetPlan {

    fun create(template: SessionPlan, configuration: MoveConfiguration): SessionPlan {
        require(template.pillar == Pillar.MOVE)
        val repetitions = template.phases.filter { it.type == PhaseType.REPS }
        val rests = template.phases.filter { it.type == PhaseType.REST }
        require(repetitions.size == 1 && rests.size == 1)
        val set = repetitions.single()
        val rest = rests.single()
        val setIndex = template.phases.indexOf(set)
        require(template.phases.indexOf(rest) == setIndex + 1)
        require(template.phases.none { it.type == PhaseType.RETENTION })

        // The first breathing phase must come after the set block and directly follow a PREPARE phase.
        val breathingIndex = template.phases.indexOfFirst { it.isBreathing }
        // indexOfFirst gives -1 when there is no breathing phase, so this check fails before the
        // list is indexed.
        require(breathingIndex > setIndex + 1 && template.phases[breathingIndex - 1].type == PhaseType.PREPARE)

        val phases = mutableListOf<PhaseSpec>()
        phases += template.phases.take(setIndex)
        // Every set, the last one included, gets its own rest: template [a, s, r, p, b] with 3
        // sets and 10 s rest gives [a, s.set1, r.set1, s.set2, r.set2, s.set3, r.set3, p, b].
        repeat(configuration.sets) { n ->
            val ordinal = n + 1
            phases += set.copy(id = "${set.id}.set$ordinal", targetReps = configuration.repetitions)
            if (configuration.restSeconds > 0) {
                phases += rest.copy(id = "${rest.id}.set$ordinal", durationMs = configuration.restSeconds * 1_000L)
            }
        }
        // Skips the template's own set and rest, which sit at setIndex and setIndex + 1.
        phases += template.phases.drop(setIndex + 2)
        // New id per distinct prescription.
        return template.copy(
            id = "${template.id}.setup.r${configuration.repetitions}.s${configuration.sets}.t${configuration.restSeconds}",
            phases = Collections.unmodifiableList(phases),
        )
    }

    fun defaultConfiguration(template: SessionPlan): MoveConfiguration {
        val repetitions = template.phases.filter { it.type == PhaseType.REPS }
        val rests = template.phases.filter { it.type == PhaseType.REST }
        require(repetitions.size == 1 && rests.size == 1)
        val duration = requireNotNull(rests.single().durationMs)
        // Only whole seconds are accepted because the configuration stores rest in seconds, so
        // 1500 ms fails here.
        require(duration % 1_000L == 0L)
        val configuration = MoveConfiguration(
            repetitions = requireNotNull(repetitions.single().targetReps),
            sets = 1,
            restSeconds = Math.toIntExact(duration / 1_000L),
        )
        // Validates that the template can be expanded with this configuration.
        create(template, configuration)
        return configuration
    }

    /**
     * Reverse-parse a pinned plan: return its prescription only when the plan, with the
     * id and revision of its source restored, is exactly the expansion of the template.
     */
    fun configurationOf(template: SessionPlan, pinned: SessionPlan): MoveConfiguration? {
        return try {
            val repetitions = pinned.phases.filter { it.type == PhaseType.REPS }
            val targets = repetitions.map { it.targetReps }.distinct()
            require(targets.size == 1)
            val rests = pinned.phases.filter { it.type == PhaseType.REST }
            val restDurations = rests.map { requireNotNull(it.durationMs) }.distinct()
            // Either there are no rests, which means zero rest seconds, or there is one rest per
            // set, all equal and in whole seconds, matching what create emits.
            require(rests.isEmpty() || (rests.size == repetitions.size && restDurations.size == 1 && restDurations.single() % 1_000L == 0L))
            val seconds = if (rests.isEmpty()) 0 else Math.toIntExact(restDurations.single() / 1_000L)
            val configuration = MoveConfiguration(
                repetitions = requireNotNull(targets.single()),
                sets = repetitions.size,
                restSeconds = seconds,
            )
            // Swaps in the source's id and revision, the template's title and a null source, so
            // the plan is accepted only if every other field matches create's output.
            val definition = pinned.source?.let {
                pinned.copy(id = it.id, title = template.title, revision = it.revision, source = null)
            } ?: pinned
            if (create(template, configuration) == definition) {
                configuration
            } else null
        } catch (_: IllegalArgumentException) {
            null
        } catch (_: ArithmeticException) {
            null
        }
    }
}
