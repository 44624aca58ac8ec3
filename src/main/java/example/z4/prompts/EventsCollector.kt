/*
 * Mirrors each emitted list of prompt events into the view model's state.
 */
package example.z4.prompts

import eu.z4.core.model.PromptEvent

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

/** Copies recent prompt events into the UI state. */
private class EventsCollector(
    private val viewModel: PromptsViewModel,
) : FlowCollector<List<PromptEvent>> {
    /**
     * Each emission replaces recent entirely, and an empty list clears it.
     */
    override suspend fun emit(events: List<PromptEvent>) =
        viewModel._state.update { it.copy(recent = events) }
}
