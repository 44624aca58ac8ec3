/*
 * Adapts PromptsViewModel.acknowledgeFailures into a no-argument function that can be passed as a
 * callback.
 */
package example.z4.prompts

/** Wiring delegate: acknowledges reported failures. */
internal class AcknowledgeFailuresAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.acknowledgeFailures()
}
