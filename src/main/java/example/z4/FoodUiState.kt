/*
 * Holds the food screen's immutable state, which is changed by copying it, as the catalogue write
 * does with writeFailed.
 */
package example.z4

import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.WaterEvent
import example.z4.data.RecentMeal
import java.time.LocalDate

/**
 * Defaults describe an unloaded screen: day is LocalDate.MIN and the lists and counts are empty.
 */
data class FoodUiState(
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val day: LocalDate = LocalDate.MIN,
    val meals: List<LoggedMeal> = emptyList(),
    val water: List<WaterEvent> = emptyList(),
    val recent: List<RecentMeal> = emptyList(),
    val unreadableMeals: Int = 0,
    val unreadableWater: Int = 0,
    /** The water event that can currently be undone. */
    val undoWater: WaterEvent? = null,
    val undoing: Boolean = false,
    val mealSave: MealSave? = null,
    val writeFailed: Boolean = false,
    val mealDelete: MealDelete? = null,
)
