/*
 * Declares the Room queries over recordings, listens and recording revisions. The Flow methods
 * re-emit whenever their table changes, and their suspend twins return one-off snapshots in the
 * same order. A listen stays open while endedAtMs is null: progress and finish touch only open
 * rows, and closeOpen ends every one still open. Revision audio is marked removed at most once,
 * and is restored only when the stored sha256 matches.
 */
package example.z4.mentalization

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RecordingDao {
    @Query("SELECT * FROM recordings ORDER BY importedAtMs DESC")
    fun observeAll(): Flow<List<RecordingEntity>>

    /**
     * LIMIT keeps only the newest rows; SQLite treats a negative limit as no cap.
     */
    @Query("SELECT * FROM listens ORDER BY startedAtMs DESC LIMIT :limit")
    fun observeListens(limit: Int): Flow<List<ListenEntity>>

    @Query("SELECT * FROM recording_revisions ORDER BY id, revision")
    fun observeRevisions(): Flow<List<RecordingRevisionEntity>>

    @Query("SELECT * FROM recordings WHERE id = :id LIMIT 1")
    suspend fun get(id: String): RecordingEntity?

    @Query("SELECT * FROM recordings ORDER BY importedAtMs DESC")
    suspend fun all(): List<RecordingEntity>

    @Query("SELECT * FROM listens ORDER BY startedAtMs DESC LIMIT :limit")
    suspend fun listens(limit: Int): List<ListenEntity>

    @Query("SELECT * FROM recording_revisions ORDER BY id, revision")
    suspend fun revisions(): List<RecordingRevisionEntity>

    @Query("SELECT * FROM recording_revisions WHERE id = :id AND revision = :revision LIMIT 1")
    suspend fun revision(id: String, revision: Int): RecordingRevisionEntity?

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertRevision(value: RecordingRevisionEntity)

    /**
     * Sets the removal time only while none is set, so a repeat call changes nothing; the returned
     * Int counts the updated rows, 0 or 1.
     */
    @Query(
        "UPDATE recording_revisions SET audioRemovedAtMs = :atMs " +
            "WHERE id = :id AND revision = :revision AND audioRemovedAtMs IS NULL",
    )
    suspend fun markAudioRemoved(id: String, revision: Int, atMs: Long): Int

    /**
     * Clears the removal mark and stores the new fileName only for a row already marked removed
     * whose sha256 equals the given one; otherwise it returns 0.
     */
    @Query(
        "UPDATE recording_revisions SET audioRemovedAtMs = NULL, fileName = :fileName " +
            "WHERE id = :id AND revision = :revision AND audioRemovedAtMs IS NOT NULL AND sha256 = :sha256",
    )
    suspend fun restoreRevisionAudio(
        id: String,
        revision: Int,
        sha256: String,
        fileName: String,
    ): Int

    /**
     * REPLACE overwrites the whole row that has the same id, including favourite and positionMs.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun save(value: RecordingEntity)

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insertListen(value: ListenEntity)

    /**
     * Only an open listen matches, so a second finish returns 0 and keeps the first outcome.
     */
    @Query(
        "UPDATE listens SET listenedMs = :listenedMs, endedAtMs = :endedAtMs, outcome = :outcome " +
            "WHERE id = :id AND endedAtMs IS NULL",
    )
    suspend fun finish(id: String, listenedMs: Long, endedAtMs: Long, outcome: String): Int

    @Query(
        "UPDATE listens SET listenedMs = :listenedMs WHERE id = :id AND endedAtMs IS NULL",
    )
    suspend fun progress(id: String, listenedMs: Long)

    @Query("UPDATE listens SET endedAtMs = :nowMs, outcome = 'interrupted' WHERE endedAtMs IS NULL")
    suspend fun closeOpen(nowMs: Long): Int

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun ensureListen(value: ListenEntity)

    /**
     * Both id and revision must match, so a position for any other revision updates nothing.
     */
    @Query(
        "UPDATE recordings SET positionMs = :positionMs, lastPlayedAtMs = :atMs " +
            "WHERE id = :id AND revision = :revision",
    )
    suspend fun savePosition(
        id: String,
        revision: Int,
        positionMs: Long,
        atMs: Long,
    )

    @Query("UPDATE recordings SET favourite = :favourite WHERE id = :id")
    suspend fun setFavourite(id: String, favourite: Boolean)

    @Query("DELETE FROM recordings WHERE id = :id")
    suspend fun delete(id: String)
}
