/*
 * Groups pending practice writes under one id with their creation time.
 */
package example.z4.data

data class PracticeRecovery(
    val id: String,
    val writes: List<PendingPracticeWrite>,
    val createdAtMs: Long,
)
