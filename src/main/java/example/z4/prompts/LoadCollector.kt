/*
 * Reacts to each store emission by reading a fresh load from the store rather than using the
 * emitted value. It applies the result to the view model's state under the edits lock, then calls
 * refresh.
 */
package example.z4.prompts

import example.z4.data.PromptStore

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock

/** Reloads the config under [PromptsViewModel.edits] on each emission, then refreshes. */
internal class LoadCollector(private val viewModel: PromptsViewModel) : FlowCollector<PromptStore.Loaded> {
    override suspend fun emit(value: PromptStore.Loaded) {
        // Holding edits keeps the load and its state write from interleaving with other holders of
        // the same lock.
        viewModel.edits.withLock {
            when (val loaded = viewModel.store.load()) {
                is PromptStore.Loaded.Ready -> viewModel.apply(loaded)
                // Mark the config unreadable and keep the load's token and revision.
                is PromptStore.Loaded.Unreadable -> viewModel._state.update {
                    it.copy(
                        loaded = true,
                        unreadable = true,
                        unreadableToken = loaded.token,
                        configRevision = loaded.revision,
                    )
                }
            }
        }
        // Runs after the lock is released and after either branch completes.
        viewModel.refresh()
    }
}
