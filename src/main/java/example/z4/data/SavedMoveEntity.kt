package example.z4.data

/** Stored saved move with its plan as JSON. */
data class SavedMoveEntity(
    val id: String,
    val name: String,
    val planJson: String,
    val favorite: Int,
    val archived: Int,
    val revision: Long,
    val createdAtMs: Long,
)
