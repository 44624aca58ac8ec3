/*
 * Corrects a water event optimistically, so the update succeeds only while the stored revision
 * still equals the caller's expected revision.
 */
package example.z4.data

import eu.z4.core.model.WaterEvent

internal suspend fun RoomFoodStore.correctWater(
    expected: WaterEvent,
    ml: Int,
    atMs: Long,
    zoneId: String,
): Boolean {
    require(expected.revision < Long.MAX_VALUE)
    expected.copy(
        millilitres = ml,
        drankAtMs = atMs,
        zoneId = zoneId,
        revision = expected.revision + 1,
    )
    // Returns true only when exactly one row was updated; any other count returns false.
    return dao.correctWater(
        id = expected.id,
        revision = expected.revision,
        ml = ml,
        atMs = atMs,
        zone = zoneId,
    ) == 1
}
