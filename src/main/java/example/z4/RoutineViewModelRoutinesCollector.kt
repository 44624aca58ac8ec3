/*
 * Receives each list of stored routines and writes a state copy that holds that list with loading
 * cleared, so every emission replaces the previous list.
 */
package example.z4

import example.z4.data.StoredRoutine
import kotlinx.coroutines.flow.FlowCollector

internal class RoutineViewModelRoutinesCollector(private val viewModel: RoutineViewModel)
    : FlowCollector<List<StoredRoutine>> {
    override suspend fun emit(value: List<StoredRoutine>): Unit {
        viewModel.mutable.value = viewModel.mutable.value.copy(
            routines = value, loading = false)
    }
}
