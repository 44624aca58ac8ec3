/*
 * Touches no view-model state; only the store call runs, with the id and revision captured at
 * construction.
 */
package example.z4

import example.z4.data.SavedMoveSetup
import example.z4.data.SavedMoveStore

/** Marks a saved move as favorite or not at its known revision. */
internal class FavoriteSavedMove(
    private val value: SavedMoveSetup,
    private val favorite: Boolean,
) {
    suspend operator fun invoke(store: SavedMoveStore) {
        store.favoriteSavedMove(value.id, value.revision, favorite)
    }
}
