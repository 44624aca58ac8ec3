package eu.z4.core.model

import java.time.LocalDate

/** 计划中的一次提醒。 */
data class PlannedPrompt(
    val occurrence: String,
    val scheduleId: String,
    val date: LocalDate,
    val atMs: Long,
    val snooze: Int,
)
