package eu.z4.core.model

import java.time.LocalDate

/** One planned prompt. */
data class PlannedPrompt(
    val occurrence: String,
    val scheduleId: String,
    val date: LocalDate,
    val atMs: Long,
    val snooze: Int,
)
