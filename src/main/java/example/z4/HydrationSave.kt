package example.z4

/** A save of the hydration settings, identified by [token], with whether it is still [saving] or has [saved]. */
data class HydrationSave(val token: String, val saving: Boolean = true, val saved: Boolean = false)
