package example.z4.prompts

import eu.z4.core.model.PromptSchedule
import eu.z4.core.model.PromptTarget
import java.time.DayOfWeek
import java.time.LocalTime
import java.util.UUID

/**
 * Raw form values of a schedule in the editor, kept apart from a
 * [PromptSchedule] so partially entered input can be held as typed.
 */
data class ScheduleDraft(
    val id: String?,
    val title: String,
    val target: PromptTarget?,
    val days: Set<DayOfWeek>,
    val start: LocalTime,
    val end: LocalTime,
    val random: Boolean,
    val error: Int? = null,
    /** A fresh random UUID for each draft unless one is given. */
    val token: String = UUID.randomUUID().toString(),
    val base: PromptSchedule? = null,
    val submitted: PromptSchedule? = null,
    val retryFields: Set<String> = emptySet(),
    val saving: Boolean = false,
)
