/*
 * Stores an original config's JSON with its seed, revision and timestamps, and archiveId defaults
 * to zero.
 */
package example.z4.data

data class PreservedPromptConfigEntity(
    val archiveId: Long = 0,
    val originalId: Int,
    val json: String,
    val seed: Long,
    val updatedAtMs: Long,
    val revision: Long,
    val preservedAtMs: Long,
)
