/*
 * Tests of RoomFoodStore's water rules on the real FoodDatabase: corrections and deletes are
 * compare-and-set against the caller's revision, and addWaterOnce honours the addition receipt,
 * so a replay (even after an undo) writes nothing and a reused id with other data is refused.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.WaterEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoomFoodStoreTest {
    private val db = FoodDatabase.get(RuntimeEnvironment.getApplication())
    private val store = RoomFoodStore(db)
    private val event = WaterEvent("w1", 250, 1_000, "UTC")

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun aStaleRevisionIsRefused() = runBlocking {
        store.addWaterOnce(event)
        assertTrue(store.correctWater(event, 300, 2_000, "Europe/Berlin"))
        assertFalse(store.correctWater(event, 400, 3_000, "UTC"))
        assertFalse(store.deleteWater(event))
        val corrected = store.water(0).first().single()
        assertEquals(WaterEvent("w1", 300, 2_000, "Europe/Berlin", 1), corrected)
        assertTrue(store.deleteWater(corrected))
        assertEquals(emptyList<WaterEvent>(), store.water(0).first())
    }

    @Test
    fun anAdditionIsRecordedOncePerId() = runBlocking<Unit> {
        store.addWaterOnce(event)
        store.addWaterOnce(event)
        assertEquals(listOf(event), store.water(0).first())
        assertTrue(store.undoWater(event.id))
        store.addWaterOnce(event)
        assertEquals(emptyList<WaterEvent>(), store.water(0).first())
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.addWaterOnce(event.copy(millilitres = 500)) }
        }
    }
}
