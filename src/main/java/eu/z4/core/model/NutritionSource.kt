package eu.z4.core.model

/**
 * Provenance for a nutrient fact: who published it, the source's own identifier, its
 * licence terms, and when it was retrieved.
 */
data class NutritionSource(
    val provider: String,
    val sourceId: String,
    val license: String,
    val retrievedAtIso8601: String,
)
