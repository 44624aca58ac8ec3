/*
 * Receives each emitted catalogue, publishes it to the view model state, then asks for revisions
 * of its ingredient foods.
 */
package example.z4

import example.z4.data.Catalogue
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

// Stores the loaded catalogue in the UI state.
internal class CatalogueCollector(private val model: FoodCatalogueViewModel) : FlowCollector<Catalogue> {
    override suspend fun emit(value: Catalogue) {
        // State is updated first, so the catalogue is visible before the revision loading that
        // follows has finished.
        model.mutable.update { it.copy(loaded = true, loadFailed = false, catalogue = value) }
        // Load the revisions of every distinct food used as an ingredient in the catalogue's recipes.
        model.loadRevisions(value.recipes.flatMap { entry -> entry.recipe!!.ingredients.map { it.food } }.distinct())
    }
}
