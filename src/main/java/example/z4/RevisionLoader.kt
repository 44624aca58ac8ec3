/*
 * Fetches the given refs from the store and merges the successful results into the view model's
 * revision map.
 */
package example.z4

import eu.z4.core.model.FoodRef

// Loads each referenced food; refs that fail to load are left out of the revisions.
internal class RevisionLoader(
    private val missing: List<FoodRef>,
    private val model: FoodCatalogueViewModel,
) {
    suspend fun load() {
        val loaded = missing.mapNotNull { ref ->
            runCatching { model.store.food(ref) }.getOrNull()?.let { ref to it }
        }.toMap()
        // In the map plus, newly loaded entries replace existing ones with the same ref.
        model.update { it.copy(revisions = it.revisions + loaded) }
    }
}
