/*
 * Status of saving one draft; meal is null by default.
 */
package example.z4

import eu.z4.core.model.LoggedMeal

data class MealSave(
    val draftId: String,
    val saving: Boolean = true,
    val failed: Boolean = false,
    val saved: Boolean = false,
    val meal: LoggedMeal? = null,
)
