/*
 * Holds a fingerprint plus an original record's slot, id, name, plan JSON and creation time.
 */
package example.z4.data

data class PreservedPendingMoveEntity(
    val fingerprint: String,
    val originalSlot: Int,
    val originalId: String,
    val originalName: String,
    val originalPlanJson: String,
    val originalCreatedAtMs: Long,
)
