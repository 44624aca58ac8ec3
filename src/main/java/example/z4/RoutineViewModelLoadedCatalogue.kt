/*
 * Suspends while the view model's repository loads, then hands that catalogue state straight back
 * to the caller.
 */
package example.z4

import example.z4.content.CatalogueState
import kotlinx.coroutines.CoroutineScope

internal class RoutineViewModelLoadedCatalogue(private val viewModel: RoutineViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): CatalogueState = viewModel.repository.load()
}
