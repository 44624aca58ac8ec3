/*
 * Rules of Z4ViewModel over a real RoomPracticeStore: an active session is recovered as interrupted
 * by a new view model over the same store, and a failed write blocks new sessions until
 * retryStorage writes it. (Stale revisions are refused in SessionEngineTest and RoomPracticeStoreTest.)
 */
package example.z4

import android.app.Application
import android.os.Looper
import eu.z4.core.model.SessionStatus
import eu.z4.core.session.SessionCommand
import example.z4.data.PracticeDatabase
import example.z4.data.PracticeStore
import example.z4.data.RoomPracticeStore
import example.z4.data.SavedPractice
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class Z4ViewModelTest {
    /**
     * The config replaces the manifest's application with a plain Application. That keeps the
     * app's own startup out, so the view models built in each test are the only ones using the
     * store.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val db = PracticeDatabase.get(app)
    /**
     * Only the plan source is taken from the container; the store is the flaky wrapper built
     * below.
     */
    private val plans = AppContainer(app).plans

    /** The Room store, failing every write of [failing] kind while it is set. */
    private class FlakyStore(private val room: RoomPracticeStore) : PracticeStore by room {
        /**
         * Null means no writes fail; otherwise writes whose event kind equals this text fail.
         */
        var failing: String? = null

        override suspend fun save(practice: SavedPractice, eventKind: String) {
            // The exception is thrown before the Room save, so a failed write leaves nothing
            // stored.
            if (eventKind == failing) throw IOException("disk full")
            room.save(practice, eventKind)
        }
    }

    /**
     * Both view models in the first test share this one store, which is how a restart over the
     * same data is simulated.
     */
    private val store = FlakyStore(RoomPracticeStore(db))

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    private fun until(check: () -> Boolean) {
        // The loop makes up to 500 attempts about 10 ms apart, plus the time the looper work
        // takes, before the test fails.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(10)
        }
        fail("condition not met")
    }

    /**
     * also returns the receiver, so ready() can be chained right after a constructor.
     */
    private fun Z4ViewModel.ready() = also { until { state.value.initialized && !state.value.saving } }

    /**
     * The current session id and revision are passed along, as send needs both to accept the
     * command.
     */
    private fun Z4ViewModel.send(command: SessionCommand) =
        send(command, state.value.session.sessionId, state.value.session.revision)

    @Test
    fun anActiveSessionIsRecoveredAsInterrupted() {
        val first = Z4ViewModel(plans, store).ready()
        first.openPractice("paced-preview")
        first.send(SessionCommand.Start)
        // Waiting here lets the START write finish before the second view model reads the store.
        first.ready()

        val second = Z4ViewModel(plans, store).ready()
        val session = second.state.value.session
        assertEquals(first.state.value.session.sessionId, session.sessionId)
        assertEquals(SessionStatus.INTERRUPTED, session.status)
        // Recovery stores one more step, so the interrupted session sits exactly one revision
        // above the last one the first model saw.
        assertEquals(first.state.value.session.revision + 1, session.revision)
        assertFalse(second.canStartNew)
        // The store's active pointer still names the recovered session, so it still blocks new
        // sessions.
        assertEquals(session.sessionId, runBlocking { store.active() }?.checkpoint?.sessionId)
    }

    @Test
    fun aFailedWriteBlocksNewSessionsUntilRetried() {
        val model = Z4ViewModel(plans, store).ready()
        model.openPractice("paced-preview")
        model.send(SessionCommand.Start)
        // Only STOP writes fail, so the START write above has already gone through.
        store.failing = "STOP"
        model.send(SessionCommand.Stop)
        until { model.state.value.saveError }
        // The session has ended in memory even though its STOP write failed.
        assertTrue(model.state.value.session.isTerminal)
        assertFalse(model.canStartNew)
        model.openPractice("retention-preview")
        // Opening another practice is ignored while the write is outstanding, so the old plan
        // stays loaded.
        assertEquals("paced-preview", model.state.value.session.plan.id)

        store.failing = null
        // retryStorage writes the outstanding STOP again, which succeeds now that failing is null.
        model.retryStorage()
        model.ready()
        assertFalse(model.state.value.saveError)
        assertTrue(model.canStartNew)
        model.openPractice("retention-preview")
        assertEquals("retention-preview", model.state.value.session.plan.id)
    }
}
