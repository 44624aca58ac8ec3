/*
 * Pairs the prompt policy with its ordered list of schedules.
 */
package example.z4.data

import eu.z4.core.model.PromptPolicy
import eu.z4.core.model.PromptSchedule

data class PromptConfig(val policy: PromptPolicy, val schedules: List<PromptSchedule>)
