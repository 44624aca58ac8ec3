/*
 * Adapts PromptsViewModel.resume into a no-argument function usable as a callback.
 */
package example.z4.prompts

/** Wiring delegate: resumes the schedule. */
internal class ResumeAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.resume()
}
