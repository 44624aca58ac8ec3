/*
 * Room database at version 2 for prompt events, config and preserved configs, created once per
 * process through get.
 */
package example.z4.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

@Database(
    entities = [PromptEventEntity::class, PromptConfigEntity::class, PreservedPromptConfigEntity::class],
    version = 2,
    exportSchema = true,
)
internal abstract class PromptDatabase : RoomDatabase() {
    abstract fun prompts(): PromptDao

    companion object {
        @Volatile private var instance: PromptDatabase? = null
        val MIGRATION_1_2 = object : Migration(1, 2) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Existing config rows receive revision 0, the entity's default.
                db.execSQL("ALTER TABLE prompt_config ADD COLUMN revision INTEGER NOT NULL DEFAULT 0")
                // This table definition must match PreservedPromptConfigEntity, or Room's schema
                // check fails when the database opens.
                db.execSQL("CREATE TABLE IF NOT EXISTS preserved_prompt_config (archiveId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, originalId INTEGER NOT NULL, json TEXT NOT NULL, seed INTEGER NOT NULL, updatedAtMs INTEGER NOT NULL, revision INTEGER NOT NULL, preservedAtMs INTEGER NOT NULL)")
            }
        }
        /**
         * The second null check inside the lock keeps racing threads from building two instances,
         * and the application context avoids holding on to a shorter-lived context.
         */
        fun get(context: Context): PromptDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, PromptDatabase::class.java, "z4-prompts.db")
                .addMigrations(MIGRATION_1_2)
                .build().also { instance = it }
        }
    }
}
