/*
 * Defines the Room database over the three entity tables at schema version 2, and hands out one
 * shared instance. Opening a version-1 file runs MIGRATION_1_2, which creates recording_revisions
 * and seeds it from the existing recordings.
 */
package example.z4.mentalization

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [
        RecordingEntity::class,
        ListenEntity::class,
        RecordingRevisionEntity::class,
    ],
    version = 2,
    exportSchema = true,
)
abstract class RecordingDatabase : RoomDatabase() {
    abstract fun recordings(): RecordingDao

    companion object {
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `recording_revisions` (" +
                        "`id` TEXT NOT NULL, `revision` INTEGER NOT NULL, `title` TEXT NOT NULL, " +
                        "`description` TEXT NOT NULL, `language` TEXT NOT NULL, `category` TEXT NOT NULL, " +
                        "`durationMs` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `bytes` INTEGER NOT NULL, " +
                        "`source` TEXT NOT NULL, `fileName` TEXT NOT NULL, `importedAtMs` INTEGER NOT NULL, " +
                        "`audioRemovedAtMs` INTEGER, PRIMARY KEY(`id`, `revision`))",
                )
                // Copies every recording row as a revision with no removal time; INSERT OR IGNORE
                // skips any (id, revision) pair already present, so a rerun does not fail.
                db.execSQL(
                    "INSERT OR IGNORE INTO recording_revisions " +
                        "(id, revision, title, description, language, category, durationMs, sha256, bytes, " +
                        "source, fileName, importedAtMs, audioRemovedAtMs) " +
                        "SELECT id, revision, title, description, language, category, durationMs, sha256, " +
                        "bytes, source, fileName, importedAtMs, NULL FROM recordings",
                )
            }
        }

        /**
         * Double-checked locking: the fast path reads the volatile field without a lock. The
         * synchronized block checks again, so two racing callers still build only one database.
         */
        fun get(context: Context): RecordingDatabase {
            val existing = instance
            if (existing != null) return existing
            return synchronized(this) {
                // The application context keeps the long-lived instance from holding a
                // shorter-lived context.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    RecordingDatabase::class.java,
                    "z4-recordings.db",
                ).addMigrations(MIGRATION_1_2).build().also { instance = it }
            }
        }

        /**
         * Volatile makes an instance published inside the lock visible to the unlocked read in
         * get.
         */
        @Volatile private var instance: RecordingDatabase? = null
    }
}
