/*
 * Adapts PromptsViewModel.saveDraft into a no-argument function usable as a callback.
 */
package example.z4.prompts

/** Wiring delegate: saves the draft. */
internal class SaveDraftAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.saveDraft()
}
