/*
 * Keeps saved move setups in Room, along with a single pending create slot and a preserved area
 * for pending rows that can no longer be read. Every row is validated again as it is decoded. List
 * reads turn a row that fails into an Unavailable entry, so the other rows are still returned. All
 * work runs on Dispatchers.IO, and each write checks its rules inside one transaction. A create is
 * expected to be staged first, then created, then cleared. An unreadable pending row is named by
 * its SHA-256 fingerprint, which is checked before the row is moved to the preserved table.
 */
package example.z4.data

import androidx.room.withTransaction

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

import org.json.JSONException

class RoomSavedMoveStore(internal val db: PracticeDatabase) : SavedMoveStore {
    internal val dao = db.savedMoves()

    private fun SavedMoveEntity.decode(): SavedMoveSetup {
        SavedMoveValidation.id(id)
        // The revision must lie in 1 until Long.MAX_VALUE, which is the range that change keeps
        // when it increments a revision.
        require(name == SavedMoveValidation.name(name)); require(favorite in 0..1 && archived in 0..1 && revision in 1 until Long.MAX_VALUE)
        return SavedMoveSetup(id, name, SavedMoveValidation.plan(PlanCodec.decode(planJson)), favorite == 1, archived == 1, revision, createdAtMs)
    }

    /**
     * CancellationException is rethrown so that cancelling the flow is not turned into an
     * Unavailable entry; any other failure affects only its own row.
     */
    override fun savedMoves(): Flow<SavedMoves> = dao.observe().map { rows -> SavedMoves(rows.map { row ->
        try { SavedMoveEntry.Available(row.decode()) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { SavedMoveEntry.Unavailable(row.id) }
    }) }.flowOn(Dispatchers.IO)

    override suspend fun archivedSavedMoves(after: SavedMoveCursor?): SavedMovePage = withContext(Dispatchers.IO) {
        // Only the first 50 rows are returned. A cursor built from the 50th row is returned only
        // when more than 50 rows came back. For example, 51 rows give 50 entries and a cursor,
        // while exactly 50 rows give no cursor.
        val rows = dao.archived(after?.createdAtMs, after?.id); val page = rows.take(50)
        SavedMovePage(SavedMoves(page.map { row -> try { SavedMoveEntry.Available(row.decode()) } catch (cause: CancellationException) { throw cause } catch (_: Exception) { SavedMoveEntry.Unavailable(row.id) } }), page.takeIf { rows.size > 50 }?.last()?.let { SavedMoveCursor(it.createdAtMs, it.id) })
    }

    private fun PendingSavedMoveEntity.decode(): SavedMoveCreate {
        // Only slot 1 is accepted as a valid pending row.
        require(slot == 1); SavedMoveValidation.id(id); require(name == SavedMoveValidation.name(name))
        return SavedMoveCreate(id, name, SavedMoveValidation.plan(PlanCodec.decode(planJson)), createdAtMs)
    }

    internal fun PendingSavedMoveEntity.fingerprint(): String {
        val digest = MessageDigest.getInstance("SHA-256")
        // Each field is hashed with its byte length in front of it.
        listOf(slot.toString(), id, name, planJson, createdAtMs.toString()).forEach { field ->
            val bytes = field.toByteArray(); digest.update(ByteBuffer.allocate(Int.SIZE_BYTES).putInt(bytes.size).array()); digest.update(bytes)
        }
        // Two hex digits per byte give 64 lowercase characters, which is the format
        // preserveUnreadablePendingMove requires.
        return digest.digest().joinToString("") { byte -> "%02x".format(byte) }
    }

    override suspend fun pendingSavedMove(): SavedMoveCreate? = withContext(Dispatchers.IO) {
        val row = dao.pending() ?: return@withContext null
        // Only validation and JSON failures count as unreadable; any other exception propagates
        // unchanged.
        try { row.decode() } catch (cause: CancellationException) { throw cause } catch (_: IllegalArgumentException) {
            throw UnreadablePendingMoveException(row.fingerprint())
        } catch (_: JSONException) { throw UnreadablePendingMoveException(row.fingerprint()) }
    }

    /**
     * Calling this again after it succeeds also succeeds: once the pending row is gone, a
     * preserved copy with the fingerprint is enough. The row must still match the fingerprint and
     * must still fail to decode.
     */
    override suspend fun preserveUnreadablePendingMove(fingerprint: String) {
        withContext(Dispatchers.IO) {
            require(fingerprint.matches(Regex("[0-9a-f]{64}"))); db.withTransaction {
                val row = dao.pending()
                if (row != null) {
                    require(row.fingerprint() == fingerprint) { "Pending action changed; refresh before preserving" }
                    val alreadyReadable = try { row.decode(); true } catch (cause: CancellationException) { throw cause } catch (_: IllegalArgumentException) { false } catch (_: JSONException) { false }
                    require(!alreadyReadable) { "A readable pending action must use Retry or Cancel" }
                    val preserved = PreservedPendingMoveEntity(fingerprint, row.slot, row.id, row.name, row.planJson, row.createdAtMs)
                    // A preserved copy that already exists must be identical, so an earlier copy
                    // is never overwritten.
                    val existing = dao.preserved(fingerprint); if (existing == null) dao.insertPreserved(preserved) else require(existing == preserved)
                    dao.clearPending(row.id)
                } else {
                    requireNotNull(dao.preserved(fingerprint)) { "No matching preserved action" }
                }
            }
        }
    }

    override suspend fun stageSavedMove(request: SavedMoveCreate) {
        withContext(Dispatchers.IO) {
            // Staging the same request again does nothing. A different request is refused while a
            // pending row exists. A pending row that fails to decode makes the require throw its
            // own error.
            SavedMoveValidation.id(request.id); require(request.name == SavedMoveValidation.name(request.name)); val plan = SavedMoveValidation.plan(request.plan)
            db.withTransaction {
                val existing = dao.pending()
                if (existing != null) require(existing.decode() == request) { "Another pending save must be resolved first" }
                else dao.insertPending(PendingSavedMoveEntity(id = request.id, name = request.name, planJson = PlanCodec.encode(plan), createdAtMs = request.createdAtMs))
            }
        }
    }

    override suspend fun clearPendingSavedMove(id: String) {
        // Clearing succeeds when there is no pending row or when the pending row has this id.
        withContext(Dispatchers.IO) { db.withTransaction { val row = dao.pending(); require(row == null || row.id == id) { "Pending save identity changed" }; dao.clearPending(id) } }
    }

    override suspend fun findSavedMove(id: String): SavedMoveSetup? = withContext(Dispatchers.IO) { dao.find(id)?.decode() }

    override suspend fun createSavedMove(request: SavedMoveCreate): SavedMoveSetup = withContext(Dispatchers.IO) {
        SavedMoveValidation.id(request.id); val name = SavedMoveValidation.name(request.name); require(name == request.name); val plan = SavedMoveValidation.plan(request.plan)
        db.withTransaction {
            // A create that is repeated with the same id and the same name, plan and time returns
            // the stored setup. Different contents under that id are refused.
            dao.find(request.id)?.let { row ->
                val setup = row.decode(); require(setup.name == name && setup.plan == plan && setup.createdAtMs == request.createdAtMs) { "Save identity cannot acknowledge different contents" }; return@withTransaction setup
            }
            // The same 100-row limit is checked again when an archived setup is restored.
            require(dao.count() < 100) { "Saved setup limit reached" }
            SavedMoveEntity(request.id, name, PlanCodec.encode(plan), 1, 0, revision = 1, createdAtMs = request.createdAtMs).also { dao.insert(it) }.decode()
        }
    }

    private suspend fun change(id: String, expected: Long, favorite: Boolean?, archived: Boolean?): SavedMoveSetup = withContext(Dispatchers.IO) {
        require(expected in 1 until Long.MAX_VALUE - 1); db.withTransaction {
            // A setup that is archived cannot have its favorite flag changed.
            val row = requireNotNull(dao.find(id)); val old = row.decode(); require(favorite == null || !old.archived)
            val changed = favorite?.let { it != old.favorite } == true || archived?.let { it != old.archived } == true
            // A request that changes nothing succeeds when the revision equals expected or
            // expected + 1, so a retry of a change that was already applied passes. For example,
            // with expected 4, a row at revision 5 that is already favorite is returned without an
            // update.
            if (!changed && row.revision in expected..expected + 1) return@withTransaction old
            require(row.revision == expected) { "Saved setup changed; refresh it" }
            if (archived == false && old.archived) require(dao.count() < 100)
            // The revision goes up by one. The bound on expected keeps the new value below
            // Long.MAX_VALUE, so the decode still passes.
            row.copy(favorite = favorite?.let { if (it) 1 else 0 } ?: row.favorite, archived = archived?.let { if (it) 1 else 0 } ?: row.archived, revision = row.revision + 1).also { dao.update(it) }.decode()
        }
    }

    override suspend fun favoriteSavedMove(id: String, expectedRevision: Long, favorite: Boolean) = change(id, expectedRevision, favorite, null)
    override suspend fun archiveSavedMove(id: String, expectedRevision: Long, archived: Boolean) = change(id, expectedRevision, null, archived)
}
