/*
 * Tests the food database's migration chain: a version-1 file built by hand (meals without the
 * nutrient and source columns, water_events without a revision) opens through FoodDatabase.get at
 * version 4 with its rows intact, and the backfilled addition receipts match the store's own
 * fingerprints.
 */
package example.z4.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import eu.z4.core.model.WaterEvent
import java.math.BigDecimal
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
class FoodDatabaseMigrationTest {
    private val context = RuntimeEnvironment.getApplication()

    // FoodDatabase.get keeps one instance per process; drop it so this test opens its own file.
    @Before
    fun forgetOpenDatabase() {
        // The private static instance field is reached by reflection, so any database already open
        // is closed and forgotten. FoodDatabase.get then opens the file written below instead of
        // returning the old instance.
        val field = FoodDatabase::class.java.getDeclaredField("instance").apply { isAccessible = true }
        (field.get(null) as FoodDatabase?)?.close()
        field.set(null, null)
    }

    @Test
    fun aVersionOneFileIsMigratedWithItsRows() = runBlocking {
        // The test relies on this file name being the one FoodDatabase opens.
        val file = context.getDatabasePath("z4-food.db").apply { parentFile?.mkdirs() }
        // deleteDatabase also removes the journal and other side files a previous run left behind.
        SQLiteDatabase.deleteDatabase(file)
        // The old schema is written with plain SQLite, outside Room, so Room meets it only as a
        // file to migrate.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { v1 ->
            v1.execSQL("CREATE TABLE meals (id TEXT NOT NULL, name TEXT NOT NULL, portion TEXT NOT NULL, eatenAtMs INTEGER NOT NULL, zoneId TEXT NOT NULL, energyKcal TEXT, createdAtMs INTEGER NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("CREATE INDEX index_meals_eatenAtMs ON meals (eatenAtMs)")
            v1.execSQL("CREATE TABLE water_events (id TEXT NOT NULL, millilitres INTEGER NOT NULL, drankAtMs INTEGER NOT NULL, zoneId TEXT NOT NULL, PRIMARY KEY(id))")
            v1.execSQL("CREATE INDEX index_water_events_drankAtMs ON water_events (drankAtMs)")
            // The energy column holds text, and it reads back after migration as the BigDecimal
            // 240.
            v1.execSQL("INSERT INTO meals VALUES (?, ?, ?, ?, ?, ?, ?)", arrayOf<Any>("m1", "Soup", "1 bowl", 1_000L, "UTC", "240", 900L))
            v1.execSQL("INSERT INTO water_events VALUES (?, ?, ?, ?)", arrayOf<Any>("w1", 250, 2_000L, "Europe/Berlin"))
            // Setting user_version to 1 makes Room run the migration chain from version 1 when it
            // opens the file.
            v1.version = 1
        }

        val db = FoodDatabase.get(context)
        val store = RoomFoodStore(db)
        val meal = store.meals(0).first().meals.single()
        assertEquals("Soup" to BigDecimal("240"), meal.name to meal.energyKcal)
        assertNull(meal.source)
        // A migrated water event starts at revision 0.
        val water = WaterEvent("w1", 250, 2_000, "Europe/Berlin", 0)
        assertEquals(listOf(water), store.water(0).first())
        store.undoWater("w1")
        // After the undo this addition writes nothing. That only happens if the migration
        // backfilled a receipt for w1.
        store.addWaterOnce(water)
        assertEquals(emptyList<WaterEvent>(), store.water(0).first())
        // The same id with another amount is refused. This shows the backfilled receipt carries
        // the fingerprint of the original row's data.
        assertThrows(IllegalArgumentException::class.java) {
            runBlocking { store.addWaterOnce(water.copy(millilitres = 300)) }
        }
        // The open database reports version 4 after the migration chain has run.
        assertEquals(4, db.openHelper.readableDatabase.version)
    }
}
