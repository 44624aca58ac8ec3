/*
 * Applies a caller-supplied change to the stored hydration settings, then writes each resulting
 * field back into a HydrationSettingsEntity.
 */
package example.z4.data

import eu.z4.core.model.HydrationSettings

// Read-modify-write of the settings row: the new settings are saved before they are returned.
internal suspend fun RoomFoodStore.mutateHydration(change: (HydrationSettings) -> HydrationSettings): HydrationSettings {
    // The stored row goes through toModel before change runs, so change always starts from
    // persisted values.
    val next = change(dao.hydrationSettings().toModel())
    dao.saveHydrationSettings(
        HydrationSettingsEntity(
            firstMl = next.firstMl,
            secondMl = next.secondMl,
            thirdMl = next.thirdMl,
            dailyTargetMl = next.dailyTargetMl,
        ),
    )
    return next
}
