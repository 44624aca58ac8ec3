/*
 * Maps each command action to a PromptEngine call run through PromptEngine.launch. DUE goes to
 * handleAlarm with the alarm time and the approach flag, while DISMISS, SKIP and SNOOZE go to
 * respond with the matching PromptOutcome and the delivery extra. Extras are read before the
 * launch, and the pending result is finished whichever branch runs.
 */
package example.z4.prompts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import eu.z4.core.model.PromptOutcome
import java.time.LocalDate

/**
 * Receives the prompt engine's command intents and hands them to [PromptEngine].
 * Incomplete intents and unknown actions only trigger a reschedule.
 *
 * `goAsync()` keeps the process alive while the engine's work runs.
 */
class PromptReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val occurrence = intent.getStringExtra("example.z4.prompts.occurrence")
        val schedule = intent.getStringExtra("example.z4.prompts.schedule")
        // A malformed date string becomes null through runCatching instead of throwing, so it
        // takes the same reschedule path as a missing extra.
        val date = intent.getStringExtra("example.z4.prompts.date")
            ?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        val result = goAsync()
        PromptEngine.launch {
            try {
                if (occurrence == null || schedule == null || date == null) {
                    PromptEngine.reschedule(context)
                    return@launch
                }
                // Missing time and delivery extras default to -1L, and that value is passed to the
                // engine unchanged.
                when (intent.action) {
                    "example.z4.prompts.DUE" -> PromptEngine.handleAlarm(
                        context, occurrence, schedule, date,
                        intent.getLongExtra("example.z4.prompts.at", -1L),
                        intent.getBooleanExtra("example.z4.prompts.approach", false),
                    )
                    "example.z4.prompts.DISMISS" -> PromptEngine.respond(
                        context, occurrence, schedule, date, PromptOutcome.DISMISSED,
                        intent.getLongExtra("example.z4.prompts.delivery", -1L),
                    )
                    "example.z4.prompts.SKIP" -> PromptEngine.respond(
                        context, occurrence, schedule, date, PromptOutcome.SKIPPED,
                        intent.getLongExtra("example.z4.prompts.delivery", -1L),
                    )
                    "example.z4.prompts.SNOOZE" -> PromptEngine.respond(
                        context, occurrence, schedule, date, PromptOutcome.SNOOZED,
                        intent.getLongExtra("example.z4.prompts.delivery", -1L),
                    )
                    else -> PromptEngine.reschedule(context)
                }
            } finally {
                // Placed in finally so the broadcast is released even when the engine call throws
                // or the early return is taken.
                result.finish()
            }
        }
    }
}
