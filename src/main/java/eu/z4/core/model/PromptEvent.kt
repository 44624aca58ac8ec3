package eu.z4.core.model

import java.time.LocalDate

/**
 * One prompt that happened, with its result (see [PromptOutcome]).
 */
data class PromptEvent(
    val occurrence: String,
    val scheduleId: String,
    val date: LocalDate,
    val atMs: Long,
    val outcome: PromptOutcome,
)
