/*
 * Room DAO for practice sessions, the active-session table, recovery events and conflicts. Writes
 * and single lookups suspend, while recent sessions and conflicts are exposed as Flows that
 * re-emit when their tables change.
 */
package example.z4.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PracticeDao {
    @Upsert
    suspend fun upsertSession(value: PracticeEntity)

    @Upsert
    suspend fun upsertActive(value: ActivePracticeEntity)

    /**
     * ABORT makes a duplicate event key throw instead of overwriting the stored event.
     */
    @Insert(onConflict = OnConflictStrategy.ABORT)
    suspend fun insertEvent(value: PracticeEventEntity)

    /**
     * REPLACE keeps only the newest conflict for a given key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertConflict(value: PracticeConflictEntity)

    @Query("SELECT * FROM practice_sessions WHERE id = :id")
    suspend fun find(id: String): PracticeEntity?

    @Query("SELECT * FROM practice_sessions ORDER BY updated DESC LIMIT 5")
    fun observeRecent(): Flow<List<PracticeEntity>>

    /**
     * Picks the most recently updated active row, or null when none exists.
     */
    @Query("SELECT * FROM active_practice_session ORDER BY updated DESC LIMIT 1")
    suspend fun active(): ActivePracticeEntity?

    @Query("DELETE FROM active_practice_session WHERE id = :id")
    suspend fun clearActive(id: String)

    /**
     * Yields 0 when no events match the recovery id.
     */
    @Query("SELECT COUNT(*) FROM practice_events WHERE recoveryId = :id")
    suspend fun eventCount(id: String): Int

    @Query("SELECT * FROM practice_conflicts WHERE recoveryId = :id")
    suspend fun conflict(id: String): PracticeConflictEntity?

    @Query(
        "SELECT recoveryId, sessionId, latestJson, created AS createdAtMs " +
            "FROM practice_conflicts ORDER BY created DESC"
    )
    /**
     * Aliasing created to createdAtMs lets Room map result columns onto summary fields by name.
     */
    fun observeConflicts(): Flow<List<PracticeConflictSummary>>
}
