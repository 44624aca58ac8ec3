/*
 * Lists saved-move entries, exposing only the available setups and flagging when any entry is
 * unavailable.
 */
package example.z4.data

data class SavedMoves(val entries: List<SavedMoveEntry> = emptyList()) {
    val setups: List<SavedMoveSetup> get() = entries.filterIsInstance<SavedMoveEntry.Available>().map(SavedMoveEntry.Available::setup)
    val partial: Boolean get() = entries.any { it is SavedMoveEntry.Unavailable }
}
