/*
 * Reacts to a failure in the stored-routine flow by replacing the view model's state with a copy
 * whose loading flag is cleared and whose routinesError flag is set.
 */
package example.z4

import example.z4.data.StoredRoutine
import kotlinx.coroutines.flow.FlowCollector

internal class RoutineViewModelLoadError(private val viewModel: RoutineViewModel) {
    suspend operator fun FlowCollector<List<StoredRoutine>>.invoke(e: Throwable)  {
        viewModel.mutable.value = viewModel.mutable.value.copy(loading = false, routinesError = true)
    }
}
