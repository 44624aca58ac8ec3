/*
 * Callers must handle both cases, since Unavailable carries no setup to show or run.
 */
package example.z4.data

/** A saved move entry: its setup when available, else only its id. */
sealed interface SavedMoveEntry {
    data class Available(val setup: SavedMoveSetup) : SavedMoveEntry
    data class Unavailable(val id: String) : SavedMoveEntry
}
