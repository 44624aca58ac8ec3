/*
 * One session event: its kind, status, revision, phase index and elapsed phase time.
 */
package example.z4.data

data class PracticeEventEntity(
    val sessionId: String,
    val revision: Long,
    val kind: String,
    val status: String,
    val phaseIndex: Int,
    val phaseElapsedMs: Long,
    val occurredAtMs: Long,
)
