/*
 * Builds the catalogue view model for ViewModelProvider, passing in the shared store and the meal
 * model supplier.
 */
package example.z4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import example.z4.data.FoodCatalogueStore

/** Creates the [FoodCatalogueViewModel] with [store] and the [meals] provider injected. */
class CatalogueViewModelFactory(
    private val store: FoodCatalogueStore,
    private val meals: () -> FoodViewModel,
) : ViewModelProvider.Factory {

    /**
     * The cast ignores modelClass, so every requested class receives a FoodCatalogueViewModel.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = FoodCatalogueViewModel(store, meals) as T
}
