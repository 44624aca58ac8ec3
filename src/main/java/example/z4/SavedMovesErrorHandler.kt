/*
 * On a saved-moves flow failure, ends the loading state, sets the error flag and publishes,
 * ignoring the exception.
 */
package example.z4

import example.z4.data.SavedMoves

import kotlinx.coroutines.flow.FlowCollector

internal class SavedMovesErrorHandler(
    private val model: Z4ViewModel,
) {
    suspend operator fun invoke(collector: FlowCollector<SavedMoves>, e: Throwable) {
        model.apply {
            savedMovesLoading = false
            savedMovesError = true
            publish()
        }
    }
}
