package example.z4.data

/** A stored routine with its definition as JSON. */
data class RoutineEntity(
    val id: String,
    val revision: Int,
    val title: String,
    val definitionJson: String,
    val favorite: Int,
    val createdAtMs: Long,
    val updatedAtMs: Long,
)
