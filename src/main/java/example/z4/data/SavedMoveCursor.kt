package example.z4.data

/** Paging cursor for saved moves, by creation time and id. */
data class SavedMoveCursor(
    val createdAtMs: Long,
    val id: String,
)
