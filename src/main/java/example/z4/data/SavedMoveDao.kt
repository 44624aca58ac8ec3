/*
 * Declares the storage calls for saved moves, for pending entries (read back at most one at a
 * time) and for preserved pending entries looked up by fingerprint; everything suspends except
 * observe, which returns a flow.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow

/** Reads and writes of saved moves and their pending entries. */
interface SavedMoveDao {
    suspend fun insert(value: SavedMoveEntity)

    suspend fun update(value: SavedMoveEntity)

    suspend fun find(id: String): SavedMoveEntity?

    suspend fun insertPending(value: PendingSavedMoveEntity)

    suspend fun insertPreserved(value: PreservedPendingMoveEntity)

    suspend fun pending(): PendingSavedMoveEntity?

    suspend fun clearPending(id: String)

    suspend fun preserved(fingerprint: String): PreservedPendingMoveEntity?

    suspend fun count(): Int

    fun observe(): Flow<List<SavedMoveEntity>>

    /**
     * Both nullable cursor parts line up with the creation time and id held by SavedMoveCursor, so
     * one page can continue from the last move seen.
     */
    suspend fun archived(beforeAt: Long?, beforeId: String?): List<SavedMoveEntity>
}
