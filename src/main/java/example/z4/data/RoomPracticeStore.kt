package example.z4.data

import androidx.room.withTransaction
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flowOn
import org.json.JSONObject

/**
 * Stores practice sessions in Room: each session is one row holding its checkpoint JSON, an active
 * pointer names the one unfinished session, and recovery copies live in a separate conflict table.
 */
class RoomPracticeStore(private val db: PracticeDatabase) : PracticeStore {
    private val dao = db.practices()

    /**
     * Throws unless the decoded checkpoint agrees with the row's sessionId, revision and status
     * columns, and unless the zone id parses, so a row whose JSON and columns disagree is treated
     * as unreadable.
     */
    private fun PracticeEntity.decode(): SavedPractice {
        val checkpoint = CheckpointCodec.decode(checkpointJson)
        require(checkpoint.sessionId == sessionId && checkpoint.revision == revision && checkpoint.status.name == status)
        ZoneId.of(zoneId)
        return SavedPractice(checkpoint, startedAtMs, zoneId, updatedAtMs)
    }

    private fun recentHistoryEntry(
        stableKey: String,
        sortAtMs: Long,
        recoveryCopy: Boolean,
        decode: () -> SavedPractice,
    ): PracticeHistoryEntry = try {
        PracticeHistoryEntry.Available(decode())
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        // A row that cannot be decoded is still listed, marked as unavailable.
        PracticeHistoryEntry.Unavailable(stableKey, sortAtMs, recoveryCopy)
    }

    /**
     * Either table changing re-emits the whole list: sessions sort by start time, copies by
     * creation time, newest first, ties broken by displayKey descending, capped at 100 entries.
     */
    override fun recent(): Flow<PracticeHistory> =
        combine(dao.observeRecent(), dao.observeConflicts()) { sessions, conflicts ->
            (sessions.map { row ->
                recentHistoryEntry("session:${row.sessionId}", row.startedAtMs, recoveryCopy = false) { row.decode() }
            } + conflicts.map { row ->
                recentHistoryEntry("copy:${row.recoveryId}", row.createdAtMs, recoveryCopy = true) {
                    val value = PracticeRecoveryCodec.read(JSONObject(row.latestJson)).value
                    // A copy is listed only if it belongs to the session its row names and its
                    // latest write is terminal; otherwise it shows as unavailable.
                    require(value.checkpoint.sessionId == row.sessionId && value.terminal)
                    value.copy(recoveryCopyId = row.recoveryId, recoveryCreatedAtMs = row.createdAtMs)
                }
            }).sortedWith(compareByDescending<PracticeHistoryEntry> { it.sortAtMs }.thenByDescending { it.displayKey }).take(100)
                .let(::PracticeHistory)
        }.flowOn(Dispatchers.IO)

    override suspend fun active(): SavedPractice? = withContext(Dispatchers.IO) {
        // An active pointer whose session row is missing makes requireNotNull throw rather than
        // return null.
        dao.active()?.let { active -> requireNotNull(dao.find(active.sessionId)).decode() }
    }

    override suspend fun save(practice: SavedPractice, eventKind: String) = withContext(Dispatchers.IO) {
        // Recovery copies cannot be saved as sessions, and eventKind must be 1 to 40 characters
        // from A–Z or underscore.
        require(practice.recoveryCopyId == null && eventKind.matches(Regex("[A-Z_]{1,40}")))
        ZoneId.of(practice.zoneId)
        val checkpoint = practice.checkpoint
        val json = CheckpointCodec.encode(checkpoint)
        // The encoded JSON is decoded again so a checkpoint that cannot be read back is rejected
        // before anything is written.
        CheckpointCodec.decode(json)
        db.withTransaction {
            val current = dao.find(checkpoint.sessionId)
            if (current != null) {
                val old = current.decode()
                // Plan, start time and zone are fixed for the life of a session.
                require(old.checkpoint.plan == checkpoint.plan && old.startedAtMs == practice.startedAtMs && old.zoneId == practice.zoneId)
                if (current.revision > checkpoint.revision) throw PracticeWriteConflictException()
                // At equal revisions only phaseElapsedMs may change, and only upward. With stored
                // elapsed 3000 at revision 5: incoming 4500 is written, 3000 returns without
                // writing, 2000 throws. A terminal row accepts only an identical checkpoint.
                if (current.revision == checkpoint.revision) {
                    if (old.checkpoint.copy(phaseElapsedMs = checkpoint.phaseElapsedMs) != checkpoint ||
                        checkpoint.phaseElapsedMs < old.checkpoint.phaseElapsedMs ||
                        (old.terminal && old.checkpoint != checkpoint)
                    ) throw PracticeWriteConflictException()
                    if (old.checkpoint.phaseElapsedMs >= checkpoint.phaseElapsedMs) return@withTransaction
                }
                // A terminal session cannot move to another revision.
                if (old.terminal && current.revision != checkpoint.revision) throw PracticeWriteConflictException()
            }
            // A non-terminal save fails if a different session holds the active pointer, so at
            // most one session is active.
            if (!practice.terminal) {
                val other = dao.active()
                if (other != null && other.sessionId != checkpoint.sessionId) throw PracticeWriteConflictException()
            }
            dao.upsertSession(
                PracticeEntity(
                    checkpoint.sessionId, json, checkpoint.revision, checkpoint.status.name,
                    practice.startedAtMs, practice.zoneId, practice.updatedAtMs,
                ),
            )
            // Plain checkpoints update the row but add no event.
            if (eventKind != "CHECKPOINT") {
                dao.insertEvent(
                    PracticeEventEntity(
                        checkpoint.sessionId, checkpoint.revision, eventKind, checkpoint.status.name,
                        checkpoint.phaseIndex, checkpoint.phaseElapsedMs, practice.updatedAtMs,
                    ),
                )
            }
            if (practice.terminal) dao.clearActive(checkpoint.sessionId)
            else dao.upsertActive(ActivePracticeEntity(sessionId = checkpoint.sessionId))
        }
    }

    /**
     * Stores the copy, then returns the live active session, or null if there is none.
     */
    override suspend fun preserveConflict(recovery: PracticeRecovery): SavedPractice? = withContext(Dispatchers.IO) {
        val json = PracticeRecoveryCodec.encode(recovery)
        val entity = PracticeConflictEntity(
            recovery.id, recovery.writes.last().value.checkpoint.sessionId, json,
            PracticeRecoveryCodec.write(recovery.writes.last()).toString(), recovery.createdAtMs,
        )
        // Lookup and insertion of the copy run in one transaction.
        db.withTransaction {
            // Re-preserving the same id with an identical entity does nothing; the same id with
            // different content throws.
            dao.conflict(recovery.id)?.also {
                require(it == entity) { "Recovery identity cannot be reused for a different local attempt" }
            } ?: dao.insertConflict(entity)
        }
        db.withTransaction {
            val active = dao.active() ?: return@withTransaction null
            val current = requireNotNull(dao.find(active.sessionId))
            val live = current.decode()
            // The active session must not be terminal.
            require(!live.terminal)
            live
        }
    }
}
