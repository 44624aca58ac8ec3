package example.z4.data

/**
 * Eine kürzlich erfasste Mahlzeit.
 */
data class RecentMeal(
    // Name der Mahlzeit
    val name: String,
    // Portion (z. B. "1 Portion")
    val portion: String,
    // kcal der Portion — kann null sein
    val energyKcal: String?,
)
