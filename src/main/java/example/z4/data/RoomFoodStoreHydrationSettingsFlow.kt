/*
 * Converts each emitted settings entity, including null, into a HydrationSettings model through
 * toModel.
 */
package example.z4.data

import eu.z4.core.model.HydrationSettings
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun RoomFoodStore.hydrationSettings(source: Flow<HydrationSettingsEntity?>): Flow<HydrationSettings> =
    source.map { entity -> entity.toModel() }
