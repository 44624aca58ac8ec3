/*
 * Adapts PromptsViewModel.skipNext into a no-argument function usable as a callback.
 */
package example.z4.prompts

/** Wiring delegate: skips the next planned prompt. */
internal class SkipNextAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.skipNext()
}
