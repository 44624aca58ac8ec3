/*
 * Tests of RoutineStore.save on a real RoutineDatabase: a save from a stale base revision is a
 * conflict and leaves the stored routine as it was; the list is sorted by title after favourites.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.RoutineDefinition
import eu.z4.core.model.RoutineStep
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoutineStoreTest {
    private val db = RoutineDatabase.get(RuntimeEnvironment.getApplication())
    private val store = RoutineStore(db)

    /**
     * Empties every table before each test so rows from one test can't change another's counts or
     * order; it runs on Dispatchers.IO because Room refuses clearAllTables on the main thread.
     */
    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    /**
     * Every routine has the same single step, so definitions differ only in id, revision and
     * title.
     */
    private fun routine(revision: Int, title: String, id: String = "routine.morning") =
        RoutineDefinition(id, revision, title, listOf(RoutineStep("s1", "move.squat")))

    @Test
    fun aSaveFromAStaleRevisionIsAConflict() = runBlocking {
        assertEquals(RoutineSaveResult.Saved(1), store.save(routine(1, "Morning"), 0, 100))
        assertEquals(RoutineSaveResult.Saved(2), store.save(routine(2, "Morning run"), 1, 200))
        // The stored revision is now 2, so base 1 is stale and the save is refused.
        assertEquals(RoutineSaveResult.Conflict, store.save(routine(2, "Evening"), 1, 300))
        // Base 0 is refused too, even though the definition matches the first save.
        assertEquals(RoutineSaveResult.Conflict, store.save(routine(1, "Morning"), 0, 300))

        // single() also checks that neither conflicting save added a row.
        val stored = store.observe().first().single()
        assertEquals(2 to "Morning run", stored.revision to stored.title)
        assertEquals(routine(2, "Morning run"), stored.definition)
    }

    @Test
    fun theListIsSortedByTitleAfterFavourites() = runBlocking {
        // Saved in the order B, A, C with none a favourite, so the expected order comes from the
        // titles alone.
        store.save(routine(1, "Breathe", "routine.b"), 0, 100)
        store.save(routine(1, "Arms", "routine.a"), 0, 200)
        store.save(routine(1, "Core", "routine.c"), 0, 300)
        assertEquals(listOf("Arms", "Breathe", "Core"), store.observe().first().map { it.title })
    }
}
