/*
 * Read-only conflict row; createdAtMs receives the aliased created column.
 */
package example.z4.data

data class PracticeConflictSummary(
    val recoveryId: String,
    val sessionId: String,
    val latestJson: String,
    val createdAtMs: Long
)
