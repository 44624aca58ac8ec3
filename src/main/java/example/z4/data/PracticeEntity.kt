/*
 * Flat record of one session's serialized checkpoint, revision, status, zoneId and timestamps.
 */
package example.z4.data

data class PracticeEntity(
    val sessionId: String,
    val checkpointJson: String,
    val revision: Long,
    val status: String,
    val startedAtMs: Long,
    val zoneId: String,
    val updatedAtMs: Long,
)
