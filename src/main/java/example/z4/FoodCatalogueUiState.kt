package example.z4

import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodRef
import eu.z4.core.model.Recipe

import example.z4.data.Catalogue
import example.z4.data.CatalogueEntry

/**
 * Everything the food-catalogue UI renders: the catalogue, its revisions,
 * the open drafts, a pending removal and the load and write failures.
 */
data class FoodCatalogueUiState(
    val loaded: Boolean = false,
    val loadFailed: Boolean = false,
    val catalogue: Catalogue = Catalogue(),
    val revisions: Map<FoodRef, FoodItem> = emptyMap(),
    val recipeRevision: Recipe? = null,
    val food: FoodDraft? = null,
    val recipe: RecipeDraft? = null,
    val log: LogDraft? = null,
    val removed: CatalogueEntry? = null,
    val writeFailed: Boolean = false,
)
