/*
 * Runs a storage action and turns any failure except cancellation into savedMoveOperationError;
 * savedMoveBusy is always cleared and published, even when the action is cancelled.
 */
package example.z4

import example.z4.data.SavedMoveStore
import java.util.concurrent.CancellationException

internal suspend fun Z4ViewModel.runSavedMoveAction(
    block: suspend (SavedMoveStore) -> Unit,
    storage: SavedMoveStore,
) {
    try {
        block(storage)
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        savedMoveOperationError = true
    } finally {
        savedMoveBusy = false
        publish()
    }
}
