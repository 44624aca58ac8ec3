/*
 * Declares the storage contract for logged meals, water events and hydration settings; no
 * implementation is given here. Reads come back as Flows that callers collect, while writes are
 * suspend functions that must run in a coroutine. Most edits to existing records report success as
 * a Boolean rather than a result value, so callers must check it. Water edits name their target by
 * the whole WaterEvent rather than an id alone, except undoWater. Water history can be read as a
 * stream from a start time or in cursor-based pages of 40 by default.
 */
package example.z4.data

import eu.z4.core.model.HydrationSettings
import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.WaterEvent
import kotlinx.coroutines.flow.Flow

/** Persists meals and water. */
interface FoodStore {
    /**
     * The caller supplies createdAtMs rather than the store choosing it; nothing is returned, and
     * stored meals are read back through recent() and meals().
     */
    suspend fun saveMeal(meal: LoggedMeal, createdAtMs: Long)
    /** Previously logged meals. */
    fun recent(): Flow<List<RecentMeal>>
    /** Meals at or after `fromMs`, together with a count of rows that could not be read. */
    fun meals(fromMs: Long): Flow<MealRows>
    /** Removes meal `id`; returns whether it was removed. */
    suspend fun deleteMeal(id: String): Boolean
    /** Moves meal `id` to `eatenAtMs` in `zoneId`; returns whether it was moved. */
    suspend fun moveMeal(id: String, eatenAtMs: Long, zoneId: String): Boolean

    /** Adds one water event. */
    suspend fun addWater(event: WaterEvent)
    /** Water events from `fromMs`. */
    fun water(fromMs: Long): Flow<List<WaterEvent>>

    /** Removes the water event `expected`; returns whether it was removed. */
    suspend fun deleteWater(expected: WaterEvent): Boolean

    /** Emits when the stored water changes. */
    fun waterChanges(): Flow<Unit>

    /** Replaces the water event `expected` with `ml` at `atMs` in `zoneId`; returns whether it was changed. */
    suspend fun correctWater(
        expected: WaterEvent,
        ml: Int,
        atMs: Long,
        zoneId: String,
    ): Boolean

    /** The saved hydration settings. */
    fun hydrationSettings(): Flow<HydrationSettings>

    /** Applies `change` to the saved settings and returns the result. */
    suspend fun mutateHydration(
        change: (HydrationSettings) -> HydrationSettings,
    ): HydrationSettings

    /** Adds `event` once; delivering the same event again creates no further record. */
    suspend fun addWaterOnce(
        event: WaterEvent,
    )

    /** Water rows from `fromMs`. */
    fun waterRows(fromMs: Long): Flow<WaterRows>

    /** One page of water before `before`. */
    suspend fun waterPage(before: WaterCursor?, size: Int = 40): WaterPage

    /** Restores the deleted water event `id`; returns whether it was restored. */
    suspend fun undoWater(id: String): Boolean
}
