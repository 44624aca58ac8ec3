/*
 * Saved-move rules through the view model the app builds and its RoomSavedMoveStore: a save staged
 * before a restart is recovered and completes as one setup, an unreadable pending save is kept
 * aside only after confirmation, actions while one runs are dropped, a removed (archived) move does
 * not open, and an unchanged retry of a change returns the stored value.
 */
package example.z4

import android.os.Looper
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import example.z4.data.PendingSavedMoveEntity
import example.z4.data.PracticeDatabase
import example.z4.data.RoomSavedMoveStore
import example.z4.data.SavedMoveCreate
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SavedMoveRulesTest {
    /**
     * Robolectric builds the app class from the manifest, so app.sessions is the view model the
     * app itself creates at startup, and every test drives that one instance.
     */
    private val app = RuntimeEnvironment.getApplication() as Z4Application
    /**
     * The store opens the same database through PracticeDatabase.get(app), so rows the test writes
     * here are the rows the app's view model later reads.
     */
    private val store = RoomSavedMoveStore(PracticeDatabase.get(app))

    /**
     * The clear runs on an IO thread because Room refuses database work on the main thread by
     * default; every test then starts from empty tables.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { store.db.clearAllTables() }

    /** Runs the main looper until [done] holds; store work runs on real IO threads. */
    private fun until(done: (Z4UiState) -> Boolean) {
        // The deadline is five seconds of wall time from the first call. A condition that never
        // holds fails through check with an IllegalStateException instead of hanging the run.
        val end = System.currentTimeMillis() + 5_000
        while (!done(app.sessions.state.value)) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Robolectric runs main-looper tasks only when asked, so view-model updates posted to
            // the main thread take effect only here.
            shadowOf(Looper.getMainLooper()).idle()
            // The short sleep gives the real IO threads time to finish store work before the
            // condition is checked again.
            Thread.sleep(10)
        }
    }

    /**
     * The tests wait for three things: startup is done, the pending-save recovery check has
     * finished and the setup list has loaded. Acting earlier could meet a state still being filled
     * in.
     */
    private fun ready() = until { it.initialized && it.savedMoveRecoveryReady && !it.savedMovesLoading }

    /**
     * The plan has one phase of each kind these tests need: a user-completed REPS set, a PREPARE
     * phase and a 4-second timed INHALE.
     */
    private val plan = SessionPlan(
        "move-set", "Move set", 1, Pillar.MOVE,
        listOf(
            PhaseSpec("set", PhaseType.REPS, CompletionMode.USER, targetReps = 5),
            PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER),
            PhaseSpec("in", PhaseType.INHALE, CompletionMode.TIMED, durationMs = 4_000),
        ),
    )

    /** Built without touching the view model, so a test may store data before the app reads it. */
    private fun request(n: Long, name: String) = SavedMoveCreate(UUID(0, n).toString(), name, plan, n)

    @Test
    fun aSaveStagedBeforeARestartRecoversAndCompletesAsOneSetup() = runBlocking {
        val request = request(1, "Evening")
        // Both writes happen before the view model reads anything. The store then holds a pending
        // record next to a created setup, the state a restart between the two steps would leave.
        store.stageSavedMove(request)
        store.createSavedMove(request)
        // The view model reports the leftover pending save by its name and waits for the user to
        // retry it.
        until { it.savedMovePendingName == "Evening" }
        app.sessions.retrySavedMoveSave()
        until { it.savedMoveConfirmedName == "Evening" }
        assertNull(app.sessions.state.value.savedMovePendingName)
        assertNull(store.pendingSavedMove())
        // Exactly one "Evening" must remain, so the retry completed the existing save and did not
        // create a second setup.
        assertEquals(listOf("Evening"), store.savedMoves().first().setups.map { it.name })
    }

    @Test
    fun anUnreadablePendingSaveIsKeptAsideOnlyAfterConfirmation() = runBlocking {
        // The row goes straight through the DAO with an incomplete plan text, so the store cannot
        // read it back as a move.
        store.dao.insertPending(PendingSavedMoveEntity(id = "broken", name = "Broken", planJson = "{", createdAtMs = 1))
        until { it.unreadablePendingMove }
        // Asking to preserve before any confirmation was requested must change nothing, which the
        // next line checks.
        app.sessions.preservePendingMove()
        assertTrue(app.sessions.state.value.unreadablePendingMove)
        app.sessions.askToPreservePendingMove()
        assertTrue(app.sessions.state.value.confirmPreservePendingMove)
        // The same call succeeds only now, after askToPreservePendingMove has set the confirmation
        // flag.
        app.sessions.preservePendingMove()
        until { it.pendingMovePreserved && it.savedMoveRecoveryReady && !it.unreadablePendingMove }
        // Once the row is preserved it no longer counts as a pending save.
        assertNull(store.pendingSavedMove())
    }

    @Test
    fun actionsWhileBusyAreDroppedAndARemovedMoveDoesNotOpen() = runBlocking {
        // Both setups are created before ready(), so the view model's first load already lists
        // them.
        val first = store.createSavedMove(request(1, "A"))
        val second = store.createSavedMove(request(2, "B"))
        ready()
        val model = app.sessions
        model.removeSavedMove(first)
        // This second removal is sent while the first is still running. It must be dropped, which
        // the next assertions show: only A is gone and B remains.
        model.removeSavedMove(second)
        until { !it.savedMoveBusy && it.savedMoves.setups.size == 1 }
        // The undo slot holds the setup that was actually removed.
        assertEquals(first, model.state.value.savedMoveUndo)
        assertEquals(listOf("B"), model.state.value.savedMoves.setups.map { it.name })

        // findSavedMove still returns the archived setup, so the open request carries its current
        // revision. Only the archived state, not a stale revision, can be the reason it is
        // refused.
        model.openSavedMove(first.id, requireNotNull(store.findSavedMove(first.id)).revision)
        until { !it.savedMoveBusy }
        // The route stays HOME and the error flag is set instead of the move opening.
        assertEquals(Route.HOME, model.state.value.route)
        assertTrue(model.state.value.savedMoveOperationError)
    }

    @Test
    fun anUnchangedRetryOfAChangeReturnsTheStoredSetup() = runBlocking<Unit> {
        val setup = store.createSavedMove(request(1, "C"))
        val unmarked = store.favoriteSavedMove(setup.id, 1, !setup.favorite)
        // Repeating the identical call with the old revision 1 returns the stored result instead
        // of a conflict.
        assertEquals(unmarked, store.favoriteSavedMove(setup.id, 1, !setup.favorite))
        assertEquals(2L, unmarked.revision)
        // Revision 1 with the other favourite value is a different change on a stale revision, so
        // the store refuses it.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.favoriteSavedMove(setup.id, 1, setup.favorite) }
        }
    }
}
