/*
 * Tests of activity planning: resolving entered values against an activity's parameters, expanding
 * an activity into phases (and counting them beforehand), and planning routines and single
 * activities into session plans.
 */
package eu.z4.core

import eu.z4.core.model.ActivityCatalogue
import eu.z4.core.model.ActivityConfig
import eu.z4.core.model.ActivityDefinition
import eu.z4.core.model.ActivityPhases
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.ContentException
import eu.z4.core.model.ContentStatus
import eu.z4.core.model.Element
import eu.z4.core.model.ExecutionType
import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.Localized
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.Param
import eu.z4.core.model.ParamSpec
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Provenance
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.RoutineDefinition
import eu.z4.core.model.RoutinePlanner
import eu.z4.core.model.RoutineProblem
import eu.z4.core.model.RoutineStep
import eu.z4.core.model.SequenceStep
import eu.z4.core.model.Z4Module
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * Tests how entered values are resolved against an activity's parameters, how an activity expands
 * into phases, and how routines and single activities become session plans. Each test builds on
 * shared fixtures: eight activities, one for each execution type, and a catalogue holding them.
 * ActivityConfig.resolve checks and fills the values and hands them to ActivityPhases.expand.
 * RoutinePlanner.problems reports bad steps, and plan refuses a routine that has any. Phase ids
 * are prefixed with the routine step key, so the assertions pin down exactly how ids are built.
 */
class ActivityPlanningTest {

    /**
     * Every fixture is built at revision 1 with released provenance, and its parameters keep the
     * order given.
     */
    private fun activity(
        id: String,
        module: Z4Module,
        execution: ExecutionType,
        title: String,
        vararg parameters: ParamSpec,
    ) = ActivityDefinition(
        id = id,
        revision = 1,
        module = module,
        execution = execution,
        title = Localized.en(title),
        parameters = parameters.toList(),
        provenance = Provenance("Test content", ContentStatus.RELEASED),
    )

    /**
     * The defaults are 10 reps, 3 sets and 30 s rest, and the instruction is appended to each set
     * label.
     */
    private val squats = activity(
        "squats", Z4Module.CARDIO_EXERCISE, ExecutionType.REPETITIONS, "Squats",
        ParamSpec(Param.REPS, 10, 1, 100), ParamSpec(Param.SETS, 3, 1, 5), ParamSpec(Param.REST_S, 30, 0, 120),
    ).copy(instructions = listOf(Localized.en("Keep your back straight")))
    /**
     * DISTANCE_M has no default, so resolve leaves it out unless a value is entered.
     */
    private val walk = activity(
        "walk", Z4Module.CARDIO_EXERCISE, ExecutionType.TIMED, "Walk",
        ParamSpec(Param.DURATION_S, 600, 1, 3_600), ParamSpec(Param.DISTANCE_M, null, 1, 10_000),
    )
    private val pose = activity(
        "tree", Z4Module.POSES, ExecutionType.POSE, "Tree",
        ParamSpec(Param.DURATION_S, 30, 1, 120), ParamSpec(Param.SETS, 2, 1, 5), ParamSpec(Param.REST_S, 0, 0, 60),
    )
    /**
     * Both holds default to null, so an unset hold adds no phase to a cycle.
     */
    private val box = activity(
        "box", Z4Module.BREATHING, ExecutionType.BREATHING, "Box breathing",
        ParamSpec(Param.INHALE_S, 4, 1, 10), ParamSpec(Param.EXHALE_S, 4, 1, 10), ParamSpec(Param.CYCLES, 10, 1, 100),
        ParamSpec(Param.HOLD_IN_S, null, 0, 10), ParamSpec(Param.HOLD_OUT_S, null, 0, 10),
    )
    /**
     * Two rounds of two steps by default, which gives four phases lasting 20 s and 30 s.
     */
    private val flow = activity(
        "flow", Z4Module.MORNING_STRETCHING, ExecutionType.SEQUENCE, "Flow", ParamSpec(Param.ROUNDS, 2, 1, 5),
    ).copy(steps = listOf(SequenceStep("a", Localized.en("Reach up"), 20), SequenceStep("b", Localized.en("Fold"), 30)))
    private val run = activity(
        "run", Z4Module.CARDIO_EXERCISE, ExecutionType.USER_TIMED, "Run", ParamSpec(Param.DISTANCE_M, null, 1, 50_000),
    )
    private val listen = activity("listen", Z4Module.MENTALIZATION, ExecutionType.AUDIO, "Listen")
        .copy(recordingId = "rec.calm")
    private val diary = activity("diary", Z4Module.SLEEP, ExecutionType.CHECK_IN, "Sleep diary")
        .copy(journal = Localized.en("How did you sleep?"))

    /**
     * The second argument contains rec.calm, the recording that listen refers to.
     */
    private val catalogue =
        ActivityCatalogue(listOf(squats, walk, pose, box, flow, run, listen, diary), setOf("rec.calm"))

    /**
     * 64 characters, the length of a hex SHA-256; it reappears in the expected RecordingPin.
     */
    private val sha = "a".repeat(64)

    /**
     * A step that points at library recording rec.mine at revision 3 rather than at a catalogue
     * activity.
     */
    private fun libraryStep(key: String) = RoutineStep(
        key, RoutineStep.LIBRARY_RECORDING, recording = LibraryRecordingRef("rec.mine", 3, sha, "My recording"),
    )

    /**
     * Resolves first and then expands under the step key, so every phase id starts with that key.
     */
    private fun expand(a: ActivityDefinition, values: Map<Param, Int>, step: String) =
        ActivityPhases.expand(a, ActivityConfig.resolve(a, values), step)

    @Test
    fun resolveRejectsUndeclaredAndOutOfRangeValues() {
        val undeclared = assertThrows(ContentException::class.java) {
            ActivityConfig.resolve(squats, mapOf(Param.CYCLES to 3))
        }
        assertEquals("squats: CYCLES is not configurable", undeclared.message)
        // The bounds are inclusive: REPS 100 and REST_S 0 are accepted, while 101 and 0 reps are
        // rejected below.
        assertEquals(100, ActivityConfig.resolve(squats, mapOf(Param.REPS to 100))[Param.REPS])
        assertEquals(0, ActivityConfig.resolve(squats, mapOf(Param.REST_S to 0))[Param.REST_S])
        assertThrows(ContentException::class.java) { ActivityConfig.resolve(squats, mapOf(Param.REPS to 101)) }
        assertThrows(ContentException::class.java) { ActivityConfig.resolve(squats, mapOf(Param.REPS to 0)) }
    }

    @Test
    fun resolveFillsDefaultsAndLeavesUnsetParametersOut() {
        val config = ActivityConfig.resolve(box, mapOf(Param.EXHALE_S to 6))
        // Entered EXHALE_S 6 sits beside the defaults INHALE_S 4 and CYCLES 10, and the
        // null-default holds are absent.
        assertEquals(mapOf(Param.INHALE_S to 4, Param.EXHALE_S to 6, Param.CYCLES to 10), config.values)
        assertNull(config[Param.HOLD_IN_S])
    }

    @Test
    fun setsExpandWithRestsOnlyBetweenThem() {
        val phases = expand(squats, mapOf(Param.REPS to 12), "s")
        // Three sets give five phases, because a rest comes only between sets and never after the
        // last.
        assertEquals(listOf("s.set1", "s.rest1", "s.set2", "s.rest2", "s.set3"), phases.map { it.id })
        // A set phase is completed by the user, has no duration and carries 12 as its rep target.
        assertEquals(
            PhaseSpec(
                "s.set1", PhaseType.REPS, CompletionMode.USER, null, "Squats: Keep your back straight", 12,
                Z4Module.CARDIO_EXERCISE, squats.ref, "s",
            ),
            phases[0],
        )
        // REST_S 30 becomes 30_000 ms.
        assertEquals(30_000L, phases[1].durationMs)
        assertEquals("Squats: rest", phases[1].label)
        // The 600 s default becomes 600_000 ms, and the entered distance 400 becomes
        // targetDistanceM.
        assertEquals(
            PhaseSpec(
                "w.move1", PhaseType.TIMED_MOVE, CompletionMode.TIMED, 600_000, "Walk", null,
                Z4Module.CARDIO_EXERCISE, walk.ref, "w", targetDistanceM = 400,
            ),
            expand(walk, mapOf(Param.DISTANCE_M to 400), "w").single(),
        )
    }

    @Test
    fun cyclesRoundsAndSinglePhasesGetTheirIds() {
        // With both holds set, each cycle runs in, hold-in, out, hold-out, so 2 cycles give 8
        // phases.
        val breathing = expand(box, mapOf(Param.CYCLES to 2, Param.HOLD_IN_S to 2, Param.HOLD_OUT_S to 3), "b")
        assertEquals(
            listOf("b.in1", "b.hold-in1", "b.out1", "b.hold-out1", "b.in2", "b.hold-in2", "b.out2", "b.hold-out2"),
            breathing.map { it.id },
        )
        // Inhale 4 s, hold-in 2 s, exhale 4 s and hold-out 3 s, converted to milliseconds.
        assertEquals(listOf(4_000L, 2_000L, 4_000L, 3_000L), breathing.take(4).map { it.durationMs })
        val rounds = expand(flow, emptyMap(), "f")
        // Sequence ids nest the round number before the step id.
        assertEquals(listOf("f.r1.a", "f.r1.b", "f.r2.a", "f.r2.b"), rounds.map { it.id })
        assertEquals("Flow: Fold", rounds[3].label)
        assertEquals(30_000L, rounds[3].durationMs)
        assertEquals("rec.calm", expand(listen, emptyMap(), "l").single().recordingId)
        assertEquals("How did you sleep?", expand(diary, emptyMap(), "d").single().label)
        // Single-phase types get a fixed suffix, and each step key is the first letter of the
        // activity id.
        assertEquals(
            listOf("l.audio", "d.check-in", "r.open"),
            listOf(listen, diary, run).map { expand(it, emptyMap(), it.id.take(1)).single().id },
        )
    }

    @Test
    fun countPredictsExpandForEveryExecutionType() {
        // The cases include a zero rest and a zero hold, so count must match expand even at those
        // edges.
        val cases = listOf(
            squats to emptyMap(),
            squats to mapOf(Param.REST_S to 0),
            walk to emptyMap(),
            pose to mapOf(Param.SETS to 3),
            pose to mapOf(Param.SETS to 3, Param.REST_S to 15),
            box to emptyMap(),
            box to mapOf(Param.HOLD_IN_S to 0, Param.HOLD_OUT_S to 2),
            box to mapOf(Param.HOLD_IN_S to 2, Param.HOLD_OUT_S to 2),
            flow to mapOf(Param.ROUNDS to 3),
            run to emptyMap(),
            listen to emptyMap(),
            diary to emptyMap(),
        )
        // Guards that every ExecutionType has at least one case.
        assertEquals(ExecutionType.entries.toSet(), cases.map { it.first.execution }.toSet())
        cases.forEach { (a, values) ->
            val config = ActivityConfig.resolve(a, values)
            // The message names the activity and its values, so a failing case can be found.
            assertEquals("${a.id} $values", ActivityPhases.expand(a, config, "x").size, ActivityPhases.count(a, config))
        }
    }

    @Test
    fun expandRefusesMissingCyclesRoundsOrJournal() {
        // Building ActivityConfig directly skips resolve and its defaults, so expand's own check
        // is what fails.
        val noCycles = assertThrows(IllegalArgumentException::class.java) {
            ActivityPhases.expand(box, ActivityConfig(mapOf(Param.INHALE_S to 4, Param.EXHALE_S to 4)), "b")
        }
        assertEquals("CYCLES is required", noCycles.message)
        assertThrows(IllegalArgumentException::class.java) {
            ActivityPhases.expand(flow, ActivityConfig(emptyMap()), "f")
        }
        assertThrows(IllegalArgumentException::class.java) {
            ActivityPhases.expand(diary.copy(journal = null), ActivityConfig(emptyMap()), "d")
        }
    }

    @Test
    fun problemsNameMissingActivitiesAndBadValuesButSkipLibrarySteps() {
        // s2 names an unknown activity, s3 is outside 1–100, and the library step s4 is not
        // checked against the catalogue.
        val steps = listOf(
            RoutineStep("s1", "squats", mapOf(Param.REPS to 12)),
            RoutineStep("s2", "gone"),
            RoutineStep("s3", "squats", mapOf(Param.REPS to 500)),
            libraryStep("s4"),
        )
        val routine = RoutineDefinition("morning", 1, "Morning", steps)
        assertEquals(
            listOf(
                RoutineProblem.MissingActivity(steps[1]),
                RoutineProblem.InvalidConfiguration(steps[2], "squats: REPS must be 1–100"),
            ),
            RoutinePlanner.problems(routine, catalogue),
        )
        // The refusal lists the keys of the problem steps in routine order.
        val refused = assertThrows(ContentException::class.java) { RoutinePlanner.plan(routine, catalogue) }
        assertEquals("Routine morning needs review: [s2, s3]", refused.message)
    }

    @Test
    fun planExpandsStepsInOrderIntoAPlanWithoutPillar() {
        // The surrounding spaces in the title are trimmed in the plan, and revision 4 is carried
        // over.
        val routine = RoutineDefinition(
            "evening", 4, "  Evening  ",
            listOf(RoutineStep("warm", "box", mapOf(Param.CYCLES to 1)), libraryStep("calm")),
        )
        val plan = RoutinePlanner.plan(routine, catalogue)
        assertEquals(listOf("evening", "Evening", 4), listOf(plan.id, plan.title, plan.revision))
        assertNull(plan.pillar)
        assertEquals(Element.AIR, plan.element)
        // One cycle with no holds gives only in1 and out1, followed by the library audio phase.
        assertEquals(listOf("warm.in1", "warm.out1", "calm.audio"), plan.phases.map { it.id })
        // The library phase uses LIBRARY_ACTIVITY as its activity and pins the recording by
        // origin, id, hash and revision 3.
        assertEquals(
            PhaseSpec(
                "calm.audio", PhaseType.AUDIO, CompletionMode.MEDIA_END, label = "My recording",
                module = Z4Module.MENTALIZATION, activity = RoutinePlanner.LIBRARY_ACTIVITY, step = "calm",
                recordingId = "rec.mine", recording = RecordingPin(MediaOrigin.LIBRARY, "rec.mine", sha, revision = 3),
            ),
            plan.phases.last(),
        )
    }

    @Test
    fun planAllowsAtMost500PhasesAfterExpansion() {
        // Box without holds gives two phases per cycle, so 100, 100 and 50 cycles give 200 + 200 +
        // 100 = 500 phases.
        fun routine(vararg extra: RoutineStep) = RoutineDefinition(
            "long", 1, "Long",
            listOf(
                RoutineStep("a", "box", mapOf(Param.CYCLES to 100)),
                RoutineStep("b", "box", mapOf(Param.CYCLES to 100)),
                RoutineStep("c", "box", mapOf(Param.CYCLES to 50)),
            ) + extra,
        )
        assertEquals(500, RoutinePlanner.plan(routine(), catalogue).phases.size)
        // A run step adds one more phase, making 501, and plan refuses it.
        assertThrows(ContentException::class.java) { RoutinePlanner.plan(routine(RoutineStep("d", "run")), catalogue) }
    }

    @Test
    fun singlePlansOneActivityUnderStepS1() {
        // Single places the activity under step key s1; one set has no rest, and SETS 9 is outside
        // 1–5.
        val plan = RoutinePlanner.single(squats, mapOf(Param.SETS to 1), "single.squats", 2, "Squats")
        assertEquals(listOf("s1.set1"), plan.phases.map { it.id })
        assertThrows(ContentException::class.java) {
            RoutinePlanner.single(squats, mapOf(Param.SETS to 9), "single.squats", 2, "Squats")
        }
    }
}
