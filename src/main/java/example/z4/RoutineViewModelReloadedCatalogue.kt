/*
 * Reloads the catalogue by calling the view model's repository again and returns whatever state it
 * produces.
 */
package example.z4

import example.z4.content.CatalogueState
import kotlinx.coroutines.CoroutineScope

internal class RoutineViewModelReloadedCatalogue(private val viewModel: RoutineViewModel) {
    suspend operator fun invoke(scope: CoroutineScope): CatalogueState = viewModel.repository.load()
}
