/*
 * Room access to prompt_events, the single prompt_config row and an append-only archive of
 * preserved configs. A delivery row is inserted, then either discarded while still unposted or
 * finished once with an outcome.
 */
package example.z4.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
internal interface PromptDao {
    @Insert(onConflict = OnConflictStrategy.ABORT) suspend fun insert(value: PromptEventEntity): Long
    @Query("SELECT * FROM prompt_events WHERE occurrenceKey = :occurrence ORDER BY notificationTime DESC LIMIT 1")
    suspend fun latestEvent(occurrence: String): PromptEventEntity?
    @Query("DELETE FROM prompt_events WHERE id = :id AND posted = 0") suspend fun discardUnpostedDelivery(id: Long): Int
    /**
     * The outcome IS NULL guard makes the first outcome final, and a return of 0 means the row is
     * missing or already finished.
     */
    @Query("UPDATE prompt_events SET outcome = :outcome, updatedAtMs = :atMs WHERE id = :id AND outcome IS NULL") suspend fun finishDelivery(id: Long, outcome: String, atMs: Long): Int
    /**
     * Unposted rows come back regardless of age.
     */
    @Query("SELECT * FROM prompt_events WHERE (notificationTime >= :sinceMs OR posted = 0) ORDER BY notificationTime ASC") suspend fun events(sinceMs: Long): List<PromptEventEntity>
    @Query("SELECT * FROM prompt_events ORDER BY notificationTime DESC LIMIT :limit") fun observeRecent(limit: Int): Flow<List<PromptEventEntity>>
    @Query("SELECT * FROM prompt_config WHERE id = 1") suspend fun config(): PromptConfigEntity?
    @Query("SELECT * FROM prompt_config WHERE id = 1") fun observeConfig(): Flow<PromptConfigEntity?>
    /**
     * REPLACE overwrites the existing row with the same primary key.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun saveConfig(value: PromptConfigEntity)
    @Insert suspend fun preserveConfig(value: PreservedPromptConfigEntity)
    @Query("SELECT * FROM preserved_prompt_config ORDER BY preservedAtMs ASC, archiveId ASC") suspend fun preservedConfigs(): List<PreservedPromptConfigEntity>
    /**
     * Each call removes at most the 500 oldest posted, finished events before the cutoff, so
     * larger backlogs need repeated calls.
     */
    @Query("DELETE FROM prompt_events WHERE id IN (SELECT id FROM prompt_events WHERE notificationTime < :beforeMs AND posted = 1 AND outcome IS NOT NULL ORDER BY notificationTime ASC LIMIT 500)") suspend fun prune(beforeMs: Long): Int
}
