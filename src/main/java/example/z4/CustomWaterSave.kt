/*
 * Tracks one custom water event while it saves and once it is saved or dismissed.
 */
package example.z4

import eu.z4.core.model.WaterEvent

data class CustomWaterSave(
    val event: WaterEvent,
    val saving: Boolean = true,
    val saved: Boolean = false,
    /** Dismissed without deciding. */
    val dismissed: Boolean = false,
)
