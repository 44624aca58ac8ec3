/*
 * The store call runs and suspends first; if it throws, the view-model's save request and error
 * flag stay as they were.
 */
package example.z4

import example.z4.data.SavedMoveCreate
import example.z4.data.SavedMoveStore

/** Clears the pending saved move and resets the save request state. */
internal class DismissSavedMoveSave(
    private val request: SavedMoveCreate,
    private val model: Z4ViewModel,
) {
    suspend operator fun invoke(store: SavedMoveStore) {
        store.clearPendingSavedMove(request.id)
        model.savedMoveRequest = null
        model.savedMoveOperationError = false
    }
}
