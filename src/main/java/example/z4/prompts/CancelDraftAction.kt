/*
 * Adapts PromptsViewModel.cancelDraft into a no-argument function usable as a callback.
 */
package example.z4.prompts

/** Wiring delegate: cancels the draft. */
internal class CancelDraftAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.cancelDraft()
}
