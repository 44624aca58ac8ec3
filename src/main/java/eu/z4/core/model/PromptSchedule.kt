/*
 * Describes one recurring prompt and cannot be constructed unless its id passes ContentIds.valid,
 * its title fits and at least one weekday is chosen.
 */
package eu.z4.core.model

import java.time.DayOfWeek

/**
 * A scheduled nudge: on these days of the week, inside this window, deliver a
 * prompt about a [target].
 */
data class PromptSchedule(
    val id: String,
    val title: String,
    val target: PromptTarget,
    val days: Set<DayOfWeek>,
    val window: PromptWindow,
    val enabled: Boolean = true,
) {
    init {
        require(ContentIds.valid(id))
        // The length is checked after trimming, so a title padded with spaces passes if its
        // trimmed text is 80 characters or fewer, but the title is stored untrimmed.
        require(title.isNotBlank() && title.trim().length <= MAX_TITLE) {
            "Prompt name must be 1–$MAX_TITLE characters"
        }
        require(days.isNotEmpty()) { "Choose at least one day" }
    }

    companion object {
        const val MAX_TITLE = 80

        /** Upper bound on the number of schedules. */
        const val MAX_SCHEDULES = 24
    }
}
