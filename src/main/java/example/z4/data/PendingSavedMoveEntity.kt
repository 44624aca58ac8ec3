package example.z4.data

/**
 * The at-most-one parked saved-plan move. [slot] pins the single row (it defaults to 1), and the
 * plan order is frozen as [planJson].
 */
data class PendingSavedMoveEntity(
    val slot: Int = 1,
    val id: String,
    val name: String,
    val planJson: String,
    val createdAtMs: Long,
)
