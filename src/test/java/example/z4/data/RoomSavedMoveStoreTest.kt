/*
 * Tests of RoomSavedMoveStore on a real PracticeDatabase: a repeated create makes one setup, at
 * most 100 setups are active (archived ones do not count, restoring checks again), archived setups
 * page 50 at a time, newest first, and an archived setup takes no favourite mark.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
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
class RoomSavedMoveStoreTest {
    private val db = PracticeDatabase.get(RuntimeEnvironment.getApplication())
    private val store = RoomSavedMoveStore(db)
    private val plan = SessionPlan(
        "move-set", "Move set", 1, Pillar.MOVE,
        listOf(
            PhaseSpec("prepare", PhaseType.PREPARE, CompletionMode.USER),
            PhaseSpec("in", PhaseType.INHALE, CompletionMode.TIMED, durationMs = 4_000),
            PhaseSpec("set", PhaseType.REPS, CompletionMode.USER, targetReps = 5),
        ),
    )

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /**
     * UUID(0, n) gives each n its own fixed id, and the same n is also the creation time, so a
     * higher n means a newer setup.
     */
    private fun request(n: Int) = SavedMoveCreate(UUID(0, n.toLong()).toString(), "Move $n", plan, n.toLong())

    /**
     * Rule breaks surface as IllegalArgumentException; any other outcome fails the test.
     */
    private fun refused(block: suspend () -> Unit) {
        assertThrows(IllegalArgumentException::class.java) { runBlocking { block() } }
    }

    @Test
    fun createIsIdempotentAndActiveSetupsAreCappedAt100() = runBlocking {
        val first = store.createSavedMove(request(1))
        // Creating with the same request returns the existing setup and does not add a second one.
        assertEquals(first, store.createSavedMove(request(1)))
        assertEquals(listOf(first), store.savedMoves().first().setups)
        // The same id with a different name is refused instead of overwriting.
        refused { store.createSavedMove(request(1).copy(name = "Other")) }

        (2..100).forEach { store.createSavedMove(request(it)) }
        // Setups 1 to 100 fill the cap, so the 101st is refused.
        refused { store.createSavedMove(request(101)) }
        // Archiving setup 1 at revision 1 frees one active slot, which the 101st then takes.
        store.archiveSavedMove(first.id, 1, true)
        store.createSavedMove(request(101))
        // Restoring setup 1 at its new revision 2 is refused because 100 setups are active again.
        refused { store.archiveSavedMove(first.id, 2, false) }
    }

    @Test
    fun archivedSetupsPageFiftyAtATimeAndTakeNoFavouriteMark() = runBlocking {
        (1..51).forEach { store.archiveSavedMove(store.createSavedMove(request(it)).id, 1, true) }
        val page = store.archivedSavedMoves()
        // The first page holds 50 setups, newest first, so it runs from 51 down to 2.
        assertEquals((51 downTo 2).map { request(it).id }, page.moves.setups.map { it.id })
        // The next token from the first page fetches the rest: only setup 1, with no further
        // token.
        val last = store.archivedSavedMoves(page.next)
        assertEquals(listOf(request(1).id), last.moves.setups.map { it.id })
        assertNull(last.next)
        // All 51 setups are archived, so the active list is empty.
        assertEquals(emptyList<SavedMoveEntry>(), store.savedMoves().first().entries)
        // The favourite mark is refused even though revision 2 is current, because setup 1 is
        // archived.
        refused { store.favoriteSavedMove(request(1).id, 2, false) }
    }
}
