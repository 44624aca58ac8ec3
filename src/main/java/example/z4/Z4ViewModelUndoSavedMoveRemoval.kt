/*
 * Looks the move up again so that archiveSavedMove gets its current revision rather than
 * value.revision; if the move is missing, requireNotNull throws before the undo is cleared.
 */
package example.z4

import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore

internal suspend fun SavedMoveStore.runUndoSavedMoveRemoval(
    value: SavedMoveSetup,
    viewModel: Z4ViewModel,
) {
    val current = requireNotNull(findSavedMove(value.id))
    archiveSavedMove(current.id, current.revision, false)
    viewModel.savedMoveUndo = null
}
