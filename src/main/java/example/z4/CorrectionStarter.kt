/*
 * Prepares a meal correction by fetching the source's target from the store and updating the view
 * model state.
 */
package example.z4

import eu.z4.core.model.CatalogueKind
import eu.z4.core.model.FoodRef
import eu.z4.core.model.MealSource

// Loads the correction target: the revision of a FOOD, or a RECIPE together with its ingredients' revisions.
internal class CorrectionStarter(
    private val source: MealSource,
    private val model: FoodCatalogueViewModel,
) {
    suspend fun start() {
        val recipe = when (source.kind) {
            CatalogueKind.FOOD -> {
                // A food needs no recipe, so only its own revision is loaded, and the null skips
                // the recipe branch below.
                model.loadRevisions(listOf(FoodRef(source.id, source.revision)))
                null
            }
            // A failed recipe fetch yields null, which leaves the state unchanged and loads
            // nothing.
            CatalogueKind.RECIPE -> runCatching { model.store.recipe(source.id, source.revision) }.getOrNull()
        }
        if (recipe != null) {
            model.update { it.copy(recipeRevision = recipe) }
            model.loadRevisions(recipe.ingredients.map { it.food })
        }
    }
}
