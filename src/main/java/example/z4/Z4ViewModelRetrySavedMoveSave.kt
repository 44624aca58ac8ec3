/*
 * Stages the request, creates the move and clears its pending entry before it touches the view
 * model, so a step that throws leaves the later steps and fields unchanged.
 */
package example.z4

import example.z4.data.SavedMoveCreate
import example.z4.data.SavedMoveStore

internal suspend fun SavedMoveStore.runRetrySavedMoveSave(
    request: SavedMoveCreate,
    viewModel: Z4ViewModel,
) {
    stageSavedMove(request)
    val result = createSavedMove(request)
    clearPendingSavedMove(request.id)
    viewModel.savedMoveConfirmedName = result.name
    viewModel.savedMoveName = ""
    viewModel.savedMoveRequest = null
}
