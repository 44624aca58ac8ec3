/*
 * Removes a saved move by calling archiveSavedMove with its id, its revision and true.
 */
package example.z4

import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore

internal suspend fun SavedMoveStore.runRemoveSavedMove(
    value: SavedMoveSetup,
) {
    archiveSavedMove(value.id, value.revision, true)
}
