/*
 * Tracks saving one mutation, starting in progress with no result or conflict.
 */
package example.z4

data class WaterJournalSave(
    val request: WaterJournalMutation,
    val saving: Boolean = true,
    val saved: Boolean = false,
    val conflict: Boolean = false,
)
