package eu.z4.core.model

import java.time.LocalDate

/**
 * 发生过的一次提醒及其结果（见 [PromptOutcome]）。
 */
data class PromptEvent(
    val occurrence: String,
    val scheduleId: String,
    val date: LocalDate,
    val atMs: Long,
    val outcome: PromptOutcome,
)
