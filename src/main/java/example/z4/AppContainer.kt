/*
 * Supplies the app's stores and its built-in session plans. The two Room-backed stores are created
 * lazily, on first access, each from PracticeDatabase.get(context). The plan list is built eagerly
 * in the constructor, so every title and label is resolved once through context.getString and
 * keeps the language in effect at that moment. Each plan is an ordered list of PhaseSpec steps;
 * USER phases name their label argument because they skip the positional number that TIMED phases
 * pass before it.
 */
package example.z4

import android.content.Context
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import example.z4.data.PracticeDatabase
import example.z4.data.RoomPracticeStore
import example.z4.data.RoomSavedMoveStore

/**
 * Lightweight manual dependency container.
 *
 * Session plans live in code, localized via string resources.
 */
class AppContainer(context: Context) {

    /**
     * Nothing touches the database until this property is first read.
     */
    val savedMoves: RoomSavedMoveStore by lazy { RoomSavedMoveStore(PracticeDatabase.get(context)) }
    val practices: RoomPracticeStore by lazy { RoomPracticeStore(PracticeDatabase.get(context)) }

    /**
     * Holds three plans with distinct ids; phase ids only need to differ within a single plan, so
     * "prepare" and "check-in" appear in more than one.
     */
    val plans: List<SessionPlan> = listOf(
        SessionPlan(
            id = "paced-preview",
            title = context.getString(R.string.paced_title),
            revision = 1,
            pillar = Pillar.BREATHE,
            phases = buildList {
                // The list opens and closes with a USER phase, so the timed cycles begin only
                // after the user confirms and the plan waits at the end.
                add(PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER, label = context.getString(R.string.phase_prepare)))
                // Three cycles give 3 × 2 timed phases, for 8 phases in all; their numbers add up
                // to 3 × (4_000 + 6_000) = 30_000.
                repeat(3) { i ->
                    add(PhaseSpec("inhale-$i", PhaseType.INHALE, CompletionMode.TIMED, 4_000, context.getString(R.string.phase_inhale)))
                    // Adding the loop index to the id (inhale-0, exhale-0, inhale-1, …) keeps
                    // repeated phases distinct.
                    add(PhaseSpec("exhale-$i", PhaseType.EXHALE, CompletionMode.TIMED, 6_000, context.getString(R.string.phase_exhale)))
                }
                // The paced plan ends on phase_checkin, while the retention plan's check-in phase
                // uses the phase_recovery label.
                add(PhaseSpec("check-in", PhaseType.CHECK_IN, CompletionMode.USER, label = context.getString(R.string.phase_checkin)))
            },
        ),
        SessionPlan(
            id = "retention-preview",
            title = context.getString(R.string.retention_title),
            revision = 1,
            pillar = Pillar.BREATHE,
            phases = listOf(
                PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER, label = context.getString(R.string.phase_prepare)),
                PhaseSpec("inhale", PhaseType.INHALE, CompletionMode.TIMED, 4_000, context.getString(R.string.phase_inhale)),
                PhaseSpec("exhale", PhaseType.EXHALE, CompletionMode.TIMED, 6_000, context.getString(R.string.phase_exhale)),
                PhaseSpec("retention", PhaseType.RETENTION, CompletionMode.USER, label = context.getString(R.string.phase_retention)),
                PhaseSpec("check-in", PhaseType.CHECK_IN, CompletionMode.USER, label = context.getString(R.string.phase_recovery)),
            ),
        ),
        SessionPlan(
            id = "move-breathe-preview",
            title = context.getString(R.string.move_routine_title),
            revision = 1,
            pillar = Pillar.MOVE,
            phases = listOf(
                PhaseSpec("move-prepare", PhaseType.PREPARE, CompletionMode.USER, label = context.getString(R.string.move_prepare)),
                PhaseSpec("move-reps", PhaseType.REPS, CompletionMode.USER, label = context.getString(R.string.move_reps_instruction), targetReps = 5),
                PhaseSpec("move-rest", PhaseType.REST, CompletionMode.TIMED, 10_000, context.getString(R.string.move_rest)),
                PhaseSpec("move-energy", PhaseType.TIMED_MOVE, CompletionMode.TIMED, 20_000, context.getString(R.string.move_energy)),
                PhaseSpec("seated-ready", PhaseType.PREPARE, CompletionMode.USER, label = context.getString(R.string.move_seated_ready)),
                PhaseSpec("move-inhale", PhaseType.INHALE, CompletionMode.TIMED, 4_000, context.getString(R.string.phase_inhale)),
                PhaseSpec("move-exhale", PhaseType.EXHALE, CompletionMode.TIMED, 6_000, context.getString(R.string.phase_exhale)),
                PhaseSpec("move-checkin", PhaseType.CHECK_IN, CompletionMode.USER, label = context.getString(R.string.phase_checkin)),
            ),
        ),
    )
}
