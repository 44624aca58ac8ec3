/*
 * Declares storage for saved move setups. It offers a live list, lookups, creation, favorite and
 * archive toggles that take an expected revision, and paged archived listing. It also holds a
 * single staged pending creation that can be read, cleared or kept by fingerprint.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow

interface SavedMoveStore {
    fun savedMoves(): Flow<SavedMoves>
    suspend fun findSavedMove(id: String): SavedMoveSetup?
    suspend fun createSavedMove(request: SavedMoveCreate): SavedMoveSetup
    suspend fun favoriteSavedMove(id: String, expectedRevision: Long, favorite: Boolean): SavedMoveSetup
    suspend fun archiveSavedMove(id: String, expectedRevision: Long, archived: Boolean): SavedMoveSetup
    suspend fun archivedSavedMoves(after: SavedMoveCursor? = null): SavedMovePage
    suspend fun stageSavedMove(request: SavedMoveCreate)
    suspend fun pendingSavedMove(): SavedMoveCreate?
    suspend fun clearPendingSavedMove(id: String)
    suspend fun preserveUnreadablePendingMove(fingerprint: String)
}
