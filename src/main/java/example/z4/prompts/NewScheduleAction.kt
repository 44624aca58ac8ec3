/*
 * Adapts PromptsViewModel.newSchedule into a no-argument function usable as a callback.
 */
package example.z4.prompts

/** Wiring delegate: starts a new schedule. */
internal class NewScheduleAction(private val model: PromptsViewModel) : () -> Unit {
    override fun invoke() = model.newSchedule()
}
