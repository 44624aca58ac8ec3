/*
 * Defines the app's Room database over five entity tables and hands out one shared instance per
 * process. Callers reach data only through the two DAO accessors after get(). Opening an older
 * file runs the migrations in order, each adding one table, so a version-1 file passes through all
 * four steps before use.
 */
package example.z4.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Raising version needs a matching Migration added in get(), or Room fails to open existing files,
 * since no destructive fallback is set.
 */
@Database(entities = [PracticeEntity::class, PracticeConflictEntity::class, SavedMoveEntity::class, PendingSavedMoveEntity::class, PreservedPendingMoveEntity::class], version = 5, exportSchema = false)
abstract class PracticeDatabase : RoomDatabase() {
    abstract fun practices(): PracticeDao

    abstract fun savedMoves(): SavedMoveDao

    companion object {
        /**
         * Each table and index definition must match what Room expects for its entity exactly, or
         * schema validation fails when the database opens.
         */
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `practice_conflicts` (`recoveryId` TEXT NOT NULL, `sessionId` TEXT NOT NULL, `writesJson` TEXT NOT NULL, `latestJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`recoveryId`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_practice_conflicts_createdAtMs` ON `practice_conflicts` (`createdAtMs`)")
            }
        }
        val MIGRATION_2_3 = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `saved_move_setups` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `planJson` TEXT NOT NULL, `favorite` INTEGER NOT NULL, `archived` INTEGER NOT NULL, `revision` INTEGER NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`id`))")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_saved_move_setups_createdAtMs` ON `saved_move_setups` (`createdAtMs`)")
            }
        }
        val MIGRATION_3_4 = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `pending_saved_move` (`slot` INTEGER NOT NULL, `id` TEXT NOT NULL, `name` TEXT NOT NULL, `planJson` TEXT NOT NULL, `createdAtMs` INTEGER NOT NULL, PRIMARY KEY(`slot`))")
            }
        }
        /**
         * IF NOT EXISTS lets this step run without error when the table is already present.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `preserved_pending_moves` (`fingerprint` TEXT NOT NULL, `originalSlot` INTEGER NOT NULL, `originalId` TEXT NOT NULL, `originalName` TEXT NOT NULL, `originalPlanJson` TEXT NOT NULL, `originalCreatedAtMs` INTEGER NOT NULL, PRIMARY KEY(`fingerprint`))")
            }
        }

        /**
         * Volatile makes one thread's write visible to threads reading outside the lock.
         */
        @Volatile private var instance: PracticeDatabase? = null

        /**
         * Passes the application context so the singleton never holds an Activity.
         */
        fun get(context: Context): PracticeDatabase =
            instance ?: synchronized(this) {
                // A second null check inside the lock stops two threads that both missed the first
                // check from building two databases.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    PracticeDatabase::class.java,
                    "z4-practices.db",
                )
                    .addMigrations(MIGRATION_1_2, MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5)
                    .build()
                    .also { instance = it }
            }
    }
}
