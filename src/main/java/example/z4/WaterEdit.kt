package example.z4

/**
 * An in-flight edit or delete. [saving] is true while the operation runs; [saved]
 * is set once it succeeds.
 */
data class WaterEdit(
    val token: String,
    val saving: Boolean = true,
    val saved: Boolean = false,
    // Set when the save ended in a conflict.
    val conflict: Boolean = false,
)
