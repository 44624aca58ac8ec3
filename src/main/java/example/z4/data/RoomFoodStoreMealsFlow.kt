/*
 * Converts each emitted list of meal entities into MealRows built from the meals that converted
 * successfully.
 */
package example.z4.data

import eu.z4.core.model.LoggedMeal
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal fun RoomFoodStore.meals(source: Flow<List<MealEntity>>): Flow<MealRows> =
    source.map { rows ->
        // Rows that fail to convert are skipped and counted instead of failing the whole list.
        val parsed = rows.map { entity -> runCatching { entity.toModel() }.getOrNull() }
        // For example, five rows with two failed conversions give three values, in their original
        // order, and a count of two.
        MealRows(
            meals = parsed.filterNotNull(),
            unreadable = parsed.count { it == null },
        )
    }
