package eu.z4.core.model

/**
 * Exactly one eaten catalogue item, retained by value together with its
 * computed nutrients.
 */
data class MealEntrySnapshot(
    val entryId: String,
    val recordedAtIso8601: String,
    val foodOrRecipeId: String,
    val foodOrRecipeRevision: Int?,
    val portionDescription: String,
    val nutrients: Nutrients,
    val source: NutritionSource? = null,
)
