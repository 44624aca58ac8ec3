/*
 * Room database holding the meal, water and catalogue tables, opened once per process through a
 * lazily built singleton. Upgrades run in order through three hand-written migrations: water
 * revisions with backfilled fingerprints first, then the journal tables, then the catalogue
 * tables.
 */
package example.z4.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Version 4 must equal the end of the migration chain; Room fails to open an older file that has
 * no migration path up to 4.
 */
@Database(entities = [
    MealEntity::class,
    WaterEntity::class,
    WaterAdditionEntity::class,
    HydrationSettingsEntity::class,
    ColdExposureEntity::class,
    SleepRecordEntity::class,
    WaterJournalRequestEntity::class,
    FoodItemEntity::class,
    FoodItemRevisionEntity::class,
    FoodRequestEntity::class,
], version = 4, exportSchema = false)
abstract class FoodDatabase : RoomDatabase() {
    abstract fun food(): FoodDao
    abstract fun waterJournal(): WaterJournalDao
    abstract fun catalogue(): FoodCatalogueDao

    companion object {
        @Volatile private var instance: FoodDatabase? = null

        /**
         * Double-checked locking: the volatile field gives a fast path, and the second check
         * inside the lock stops two threads from building separate instances. Using the
         * application context keeps an Activity from being held.
         */
        fun get(context: Context): FoodDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                FoodDatabase::class.java,
                "z4-food.db",
            ).addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4).build().also { instance = it }
        }

        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing rows start at revision zero.
                db.execSQL("ALTER TABLE water_events ADD COLUMN revision INTEGER NOT NULL DEFAULT 0")
                // This table must exist before the loop below inserts into it.
                db.execSQL("CREATE TABLE IF NOT EXISTS water_additions (id TEXT NOT NULL PRIMARY KEY, fingerprint TEXT NOT NULL)")

                // Backfills one fingerprint per existing water row, built from its amount, time
                // and zone and keyed by the row id.
                db.query("SELECT id, millilitres, drankAtMs, zoneId FROM water_events").use { rows ->
                    while (rows.moveToNext()) {
                        db.execSQL(
                            "INSERT INTO water_additions (id, fingerprint) VALUES (?, ?)",
                            arrayOf(rows.getString(0), waterFingerprint(rows.getInt(1), rows.getLong(2), rows.getString(3))),
                        )
                    }
                }

                // Created empty, so hydrationSettings returns null until settings are saved.
                db.execSQL("CREATE TABLE IF NOT EXISTS hydration_settings (id INTEGER NOT NULL PRIMARY KEY, firstMl INTEGER NOT NULL, secondMl INTEGER NOT NULL, thirdMl INTEGER NOT NULL, dailyTargetMl INTEGER)")
            }
        }

        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createWaterJournalTables(db)
            }
        }

        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                createFoodCatalogueTables(db)
            }
        }
    }
}
