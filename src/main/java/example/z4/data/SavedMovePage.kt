package example.z4.data

/** One page of saved moves and the cursor for the next page, if any. */
data class SavedMovePage(
    val moves: SavedMoves = SavedMoves(),
    val next: SavedMoveCursor? = null,
)
