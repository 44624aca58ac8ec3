/*
 * Calls archiveSavedMove with false, drops any pending undo for the same move, then refreshes the
 * archived list.
 */
package example.z4

import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore

internal suspend fun SavedMoveStore.runRestoreSavedMove(
    value: SavedMoveSetup,
    viewModel: Z4ViewModel,
) {
    archiveSavedMove(value.id, value.revision, false)
    if (viewModel.savedMoveUndo?.id == value.id) viewModel.savedMoveUndo = null
    viewModel.refreshArchivedMoves()
}
