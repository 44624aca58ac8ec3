/*
 * Records a first-revision water event at most once per id, and rejects a repeated id whose data
 * differs.
 */
package example.z4.data

import eu.z4.core.model.WaterEvent

internal suspend fun RoomFoodStore.addWaterOnce(event: WaterEvent) {
    require(event.revision == 0L)
    val receipt = dao.waterAddition(event.id)
    if (receipt == null) {
        addWater(event)
    } else {
        // A retry with identical data does nothing, and a mismatch throws
        // IllegalArgumentException.
        require(
            receipt.fingerprint == waterFingerprint(
                ml = event.millilitres,
                atMs = event.drankAtMs,
                zoneId = event.zoneId,
            )
        ) { "Addition identity has different original data" }
    }
}
