/*
 * Fetches one page of archived moves after the given cursor, then stores either the page or an
 * error flag, clears the loading flag and publishes.
 */
package example.z4

import example.z4.data.SavedMoveCursor
import example.z4.data.SavedMoveStore
import java.util.concurrent.CancellationException

internal suspend fun Z4ViewModel.runReadArchivedMoves(
    storage: SavedMoveStore,
    after: SavedMoveCursor?,
    epoch: Long,
) {
    // State is only touched while this request still belongs to the current archive epoch.
    try {
        val page = storage.archivedSavedMoves(after)
        if (epoch == archiveEpoch) archivedMoves = page
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        if (epoch == archiveEpoch) archivedMovesError = true
    } finally {
        // This runs even on cancellation, so a request from the current epoch always ends the
        // loading state.
        if (epoch == archiveEpoch) {
            archivedMovesLoading = false
            publish()
        }
    }
}
