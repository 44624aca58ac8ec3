/*
 * Stores each emitted saved-moves value in the view-model, ends loading, clears any earlier error
 * flag and publishes.
 */
package example.z4

import example.z4.data.SavedMoves

import kotlinx.coroutines.flow.FlowCollector

internal class SavedMovesCollector(
    private val model: Z4ViewModel,
) : FlowCollector<SavedMoves> {
    override suspend fun emit(value: SavedMoves) {
        model.apply {
            savedMoves = value
            savedMovesLoading = false
            savedMovesError = false
            publish()
        }
    }
}
