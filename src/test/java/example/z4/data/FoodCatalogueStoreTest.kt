/*
 * Tests of FoodCatalogueStore on the real FoodDatabase: a save needs the revision it was based on,
 * a retried request is applied once, and a catalogue meal saved through RoomFoodStore stamps its
 * source as recently used.
 */
package example.z4.data

import android.app.Application
import eu.z4.core.model.Amount
import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.FoodItem
import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.MealSource
import eu.z4.core.model.Nutrients
import java.math.BigDecimal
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
class FoodCatalogueStoreTest {
    private val db = FoodDatabase.get(RuntimeEnvironment.getApplication())
    private val store = FoodCatalogueStore(db)
    /**
     * One fixed food id, so every save in a test targets the same entry.
     */
    private val id = "user-0a6e6b1c-5d39-4a7e-9d55-7f0d8f1f2a10"

    /**
     * Each call builds the same food at the given revision; the energy comes from a text value so
     * decimals stay exact.
     */
    private fun oats(revision: Int, kcal: String = "370") =
        FoodItem(id, revision, "Oats", Nutrients(kcal = BigDecimal(kcal)))

    @Before
    fun clear() = runBlocking(Dispatchers.IO) { db.clearAllTables() }

    @Test
    fun aSaveOnAStaleRevisionIsRefused() = runBlocking {
        // The arguments are a request id, the revision the save is based on (null for a new food),
        // the food and a time.
        assertEquals(CatalogueSaveResult.Saved(1), store.saveFood("r1", null, oats(1), 10))
        // The same request id r1 is a replay: it reports the first result again and stores no new
        // revision.
        assertEquals(CatalogueSaveResult.Saved(1), store.saveFood("r1", null, oats(1), 10))
        // A save based on the current revision 1 stores revision 2.
        assertEquals(CatalogueSaveResult.Saved(2), store.saveFood("r2", 1, oats(2, "380"), 20))
        // This save is still based on revision 1 while revision 2 is current, so it is refused and
        // reports the current revision.
        assertEquals(CatalogueSaveResult.Conflict(2), store.saveFood("r3", 1, oats(2, "390"), 30))
        val entry = store.observe().first().entries.single()
        // The catalogue keeps the 380 kcal version; the refused 390 kcal change was not stored.
        assertEquals(oats(2, "380"), entry.food)
        // The old revision can still be read through its ref.
        assertEquals(oats(1), store.food(oats(1).ref))
    }

    @Test
    fun aCatalogueMealStampsItsSourceAsUsed() = runBlocking {
        store.saveFood("r1", null, oats(1), 10)
        val grams = Amount.Weight(BigDecimal("50"))
        // The meal points at catalogue food revision 1 with a 50 g amount; 50 g of a 370 kcal food
        // gives the 185 kcal stated here.
        val meal = LoggedMeal(
            "m1", "Oats", "50 g", 1_000, "UTC", BigDecimal("185"),
            Nutrients(kcal = BigDecimal("185")), MealSource(CatalogueKind.FOOD, id, 1, grams),
        )
        RoomFoodStore(db).saveMeal(meal, 5_000)
        // The last-used time is the 5000 passed to saveMeal, not the meal's eaten time of 1000.
        assertEquals(5_000L, store.observe().first().recent().single().lastUsedAtMs)
        assertEquals(listOf(meal), RoomFoodStore(db).meals(0).first().meals)
    }
}
