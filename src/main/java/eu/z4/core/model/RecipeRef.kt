package eu.z4.core.model

/** Points at one exact revision of a recipe. */
data class RecipeRef(val id: String, val revision: Int)
