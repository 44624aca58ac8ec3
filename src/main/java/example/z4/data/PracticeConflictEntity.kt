package example.z4.data

/**
 * One session's changes made against a superseded row version: [writesJson] (the amendments)
 * waits for the user, and [latestJson] is the newest version they would be re-applied on.
 */
data class PracticeConflictEntity(
    val recoveryId: String,
    val sessionId: String,
    val writesJson: String,
    val latestJson: String,
    val createdAtMs: Long,
)
