/*
 * Declares the Room database holding the routines table, hands out one shared instance, and offers
 * a suspending transaction helper.
 */
package example.z4.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction

@Database(entities = [RoutineEntity::class], version = 1, exportSchema = false)
abstract class RoutineDatabase : RoomDatabase() {
  abstract fun routines(): RoutineDao

  companion object {
    /**
     * Volatile so a build finished on one thread is seen by the others.
     */
    @Volatile private var instance: RoutineDatabase? = null

    // Lazily builds the single shared database, double-checked under a lock.
    fun get(context: Context): RoutineDatabase {
      return instance
        ?: synchronized(this) {
          instance
            ?: Room.databaseBuilder(
                context.applicationContext,
                RoutineDatabase::class.java,
                "z4-routines.db",
              )
              .build()
              .also { instance = it }
        }
    }
  }
}

/**
 * Runs block inside a Room transaction, so the DAO calls it makes commit together, or all roll
 * back if it throws.
 */
internal suspend fun RoomDatabase.runInTransactionSuspend(block: suspend () -> Unit) =
  withTransaction { block() }
