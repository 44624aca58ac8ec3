/*
 * Feeds the store's saved-moves flow into the view-model, with SavedMovesCollector taking values
 * and SavedMovesErrorHandler taking failures.
 */
package example.z4

import example.z4.data.SavedMoveStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.catch

/** Collects saved moves into the view-model, flagging load errors. */
internal class ObserveSavedMoves(
    private val store: SavedMoveStore,
    private val model: Z4ViewModel,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // invoke suspends until the flow ends; after a caught failure, collection stops.
        store.savedMoves()
            .catch { e -> SavedMovesErrorHandler(model).invoke(this, e) }
            .collect(SavedMovesCollector(model))
    }
}
