package example.z4

import eu.z4.core.model.FoodRef

/** One line of a draft, with its weight as typed. */
data class LineDraft(val key: String, val food: FoodRef, val name: String, val grams: String)
