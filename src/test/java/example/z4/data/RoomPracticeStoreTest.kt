/*
 * Tests of RoomPracticeStore.save on a real PracticeDatabase: the active pointer admits one
 * unfinished session and is cleared by a terminal save, a lower revision conflicts, and at an equal
 * revision only the phase's elapsed time may grow.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import eu.z4.core.session.SessionCommand
import eu.z4.core.session.SessionEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomPracticeStoreTest {
    private val db = PracticeDatabase.get(RuntimeEnvironment.getApplication())
    private val store = RoomPracticeStore(db)
    private val plan = SessionPlan(
        "move", "Move", 1, Pillar.MOVE,
        listOf(
            PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER),
            PhaseSpec("set", PhaseType.REPS, CompletionMode.USER, targetReps = 5),
        ),
    )

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /**
     * Each engine is started at time 0 on revision 0, so every save below stores an unfinished
     * session.
     */
    private fun started(id: String) = SessionEngine(id, plan).also { it.dispatch(SessionCommand.Start, 0, 0) }

    /**
     * The checkpoint is taken at nowMs, the phase time that the equal-revision rule compares.
     */
    private fun SessionEngine.saved(nowMs: Long = 0) = SavedPractice(checkpoint(nowMs), 1_000, "UTC", 1_000 + nowMs)

    /**
     * Write conflicts surface as PracticeWriteConflictException; any other outcome fails the test.
     */
    private fun conflict(block: suspend () -> Unit) {
        assertThrows(PracticeWriteConflictException::class.java) { runBlocking { block() } }
    }

    @Test
    fun oneUnfinishedSessionHoldsTheActivePointer() = runBlocking {
        val first = started("first")
        // This copy keeps the revision right after the start, so it can be replayed once the
        // session has moved on.
        val stale = first.saved()
        store.save(stale, "START")
        assertEquals("first", store.active()?.checkpoint?.sessionId)
        // A second unfinished session is refused while the first one holds the active pointer.
        conflict { store.save(started("second").saved(), "START") }

        first.dispatch(SessionCommand.Stop, 10, first.snapshot.revision)
        // The terminal STOP save clears the pointer, which the next line checks.
        store.save(first.saved(10), "STOP")
        assertNull(store.active())
        // The kept copy is at a lower revision than the stored STOP, so replaying it conflicts.
        conflict { store.save(stale, "CHECKPOINT") }

        // With the pointer cleared, a new session can take it.
        store.save(started("second").saved(), "START")
        assertEquals("second", store.active()?.checkpoint?.sessionId)
    }

    @Test
    fun atAnEqualRevisionOnlyTheElapsedTimeMayGrow() = runBlocking {
        val engine = started("session")
        // All three saves share one revision and differ only in phase elapsed time.
        store.save(engine.saved(3_000), "START")
        store.save(engine.saved(4_500), "CHECKPOINT")
        // Saving the same 4500 ms again is accepted, since the time does not shrink.
        store.save(engine.saved(4_500), "CHECKPOINT")
        // 2000 ms is less than the stored 4500 ms, so the write conflicts and the stored time
        // stays at 4500, as the next line checks.
        conflict { store.save(engine.saved(2_000), "CHECKPOINT") }
        assertEquals(4_500L, store.active()?.checkpoint?.phaseElapsedMs)
    }
}
