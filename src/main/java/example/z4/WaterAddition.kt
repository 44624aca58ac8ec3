package example.z4

import eu.z4.core.model.WaterEvent

/**
 * An in-flight addition, the counterpart of [WaterEdit].
 *
 * [sequence] keeps two otherwise identical back-to-back additions distinct.
 */
data class WaterAddition(
    val event: WaterEvent,
    val saving: Boolean = true,
    val sequence: Long = 0,
)
