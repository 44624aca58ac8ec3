package example.z4.data

/**
 * One logged meal. [zoneId] is the zone it was logged under; the nutrition values are
 * stored as strings.
 */
data class MealEntity(
    val id: String,
    val name: String,
    val portion: String,
    val eatenAtMs: Long,
    val zoneId: String,
    val energyKcal: String?,
    val createdAtMs: Long,
    val proteinG: String? = null,
    val carbohydrateG: String? = null,
    val fatG: String? = null,
    val fibreG: String? = null,
    /** Source data as JSON; null when absent. */
    val sourceJson: String? = null,
)
