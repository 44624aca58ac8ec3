/*
 * Collects library choices and stores each one in the view model's UI state through update,
 * replacing earlier choices and keeping the other fields.
 */
package example.z4

import kotlinx.coroutines.flow.FlowCollector

internal class RoutineViewModelChoicesCollector(private val viewModel: RoutineViewModel)
    : FlowCollector<LibraryChoices> {
    private fun withChoices(choices: LibraryChoices, state: RoutineUiState): RoutineUiState {
        return state.copy(library = choices)
    }
    override suspend fun emit(value: LibraryChoices): Unit {
        viewModel.update { withChoices(value, it) }
    }
}
