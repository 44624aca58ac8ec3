package example.z4.data

/**
 * A recently logged meal.
 */
data class RecentMeal(
    // Name of the meal
    val name: String,
    // Portion (e.g. "1 Portion")
    val portion: String,
    // kcal of the portion; may be null
    val energyKcal: String?,
)
