package eu.z4.core.model

/** Immutable reference to a food at a given revision. */
data class FoodRef(val id: String, val revision: Int)
