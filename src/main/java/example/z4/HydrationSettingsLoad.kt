package example.z4

import eu.z4.core.model.HydrationSettings

/** The result of loading the hydration settings: the [value] read, if any, and whether the read [failed]. */
data class HydrationSettingsLoad(val value: HydrationSettings? = null, val failed: Boolean = false)
