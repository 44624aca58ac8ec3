/*
 * Tests of a Move session's configuration: parsing the three text fields, and the move-set plans
 * that expand a Move template and read the configuration back from a plan.
 */
package eu.z4.core

import eu.z4.core.model.CompletionMode
import eu.z4.core.model.MoveConfiguration
import eu.z4.core.model.MoveSetPlan
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.PlanSource
import eu.z4.core.model.SessionPlan
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/**
 * MoveConfiguration takes repetitions, sets and rest in seconds, in that order, as the parse cases
 * and plan ids show. The template has one REPS phase directly followed by its REST, with a PREPARE
 * phase later; every test below depends on that shape.
 */
class MoveConfigurationTest {

    /** Warm-up, one set, its rest, then a prepared breathing part. */
    private val template = SessionPlan(
        "move.squat", "Squats", 2, Pillar.MOVE,
        listOf(
            PhaseSpec("a", PhaseType.TIMED_MOVE, CompletionMode.TIMED, 30_000),
            PhaseSpec("s", PhaseType.REPS, CompletionMode.USER, targetReps = 10),
            PhaseSpec("r", PhaseType.REST, CompletionMode.TIMED, 20_000),
            PhaseSpec("p", PhaseType.PREPARE, CompletionMode.USER),
            PhaseSpec("b", PhaseType.INHALE, CompletionMode.TIMED, 4_000),
        ),
    )

    @Test
    fun parseAcceptsOnlyPlainDecimalsInRange() {
        // The upper bounds still pass: 20 sets and 3600 seconds of rest.
        assertEquals(MoveConfiguration(12, 20, 3_600), MoveConfiguration.parse("12", "20", "3600"))
        // The lower bounds: one repetition, one set and no rest at all.
        assertEquals(MoveConfiguration(1, 1, 0), MoveConfiguration.parse("1", "1", "0"))
        // Each of these yields null rather than throwing: a sign, a leading space, an empty field,
        // a value past Int.MAX_VALUE, zero or 21 sets, and 3601 seconds of rest.
        listOf(
            listOf("-1", "3", "10"),
            listOf("5", "+5", "10"),
            listOf("5", "3", " 5"),
            listOf("", "3", "10"),
            listOf("5", "2147483648", "10"),
            listOf("5", "0", "10"),
            listOf("5", "21", "10"),
            listOf("5", "3", "3601"),
        ).forEach { (repetitions, sets, rest) ->
            assertNull("$repetitions/$sets/$rest", MoveConfiguration.parse(repetitions, sets, rest))
        }
    }

    @Test
    fun createRepeatsTheSetWithItsOwnRestPerSet() {
        val plan = MoveSetPlan.create(template, MoveConfiguration(12, 3, 10))
        // The id appends the repetitions, sets and rest seconds to the template id, so each
        // configuration gets its own plan id.
        assertEquals("move.squat.setup.r12.s3.t10", plan.id)
        // The one set and rest become three numbered pairs in their place, while the phases before
        // and after them keep their order.
        assertEquals(
            listOf("a", "s.set1", "r.set1", "s.set2", "r.set2", "s.set3", "r.set3", "p", "b"),
            plan.phases.map { it.id },
        )
        // Only REPS phases carry a target, and each takes the configured 12 instead of the
        // template's 10.
        assertEquals(listOf(12, 12, 12), plan.phases.mapNotNull { it.targetReps })
        // Index 2 is r.set1, so its 10 seconds become 10_000 ms.
        assertEquals(10_000L, plan.phases[2].durationMs)
        // No rest gives no REST phases at all.
        assertEquals(
            listOf("a", "s.set1", "s.set2", "p", "b"),
            MoveSetPlan.create(template, MoveConfiguration(12, 2, 0)).phases.map { it.id },
        )
    }

    @Test
    fun createRefusesATemplateOfAnotherShape() {
        val phases = template.phases
        // Rest moved after PREPARE, so the set is no longer followed by its rest.
        val restApart = template.copy(phases = listOf(phases[0], phases[1], phases[3], phases[2], phases[4]))
        val unprepared = template.copy(phases = phases - phases[3])
        // The right phases, but under the BREATHE pillar.
        val notMove = template.copy(pillar = Pillar.BREATHE)
        listOf(restApart, unprepared, notMove).forEach {
            // The configuration is the default one, so only the template's shape can cause the
            // rejection.
            assertThrows(IllegalArgumentException::class.java) { MoveSetPlan.create(it, MoveConfiguration()) }
        }
    }

    @Test
    fun defaultConfigurationReadsTheTemplateInWholeSeconds() {
        // 10 target reps, one set and 20_000 ms of rest read back as 20 seconds.
        assertEquals(MoveConfiguration(10, 1, 20), MoveSetPlan.defaultConfiguration(template))
        val halfSecond =
            template.copy(phases = template.phases.map { if (it.id == "r") it.copy(durationMs = 1_500) else it })
        // 1_500 ms is not a whole second, and the read fails instead of rounding.
        assertThrows(IllegalArgumentException::class.java) { MoveSetPlan.defaultConfiguration(halfSecond) }
    }

    @Test
    fun configurationOfRoundTripsOnlyAnExactExpansion() {
        val configuration = MoveConfiguration(12, 3, 10)
        val created = MoveSetPlan.create(template, configuration)
        assertEquals(configuration, MoveSetPlan.configurationOf(template, created))
        val noRest = MoveConfiguration(12, 2, 0)
        // A plan with no REST phases still reads back, with rest 0.
        assertEquals(noRest, MoveSetPlan.configurationOf(template, MoveSetPlan.create(template, noRest)))
        // A saved move's plan carries its own id, title and revision, and the created plan as source.
        val saved = created.copy(
            id = "saved-move.x", title = "Leg day", revision = 1, source = PlanSource(created.id, created.revision),
        )
        // The saved copy is recognised through its source's id and revision, not through its own
        // id.
        assertEquals(configuration, MoveSetPlan.configurationOf(template, saved))
        val otherSource = saved.copy(source = PlanSource("move.other", created.revision))
        // A source naming another plan is not an expansion of this template, so nothing is read.
        assertNull(MoveSetPlan.configurationOf(template, otherSource))
        val edited =
            created.copy(phases = created.phases.map { if (it.id == "a") it.copy(durationMs = 31_000) else it })
        // A warm-up changed from 30 to 31 seconds no longer matches the expansion exactly, which
        // also gives null.
        assertNull(MoveSetPlan.configurationOf(template, edited))
    }
}
