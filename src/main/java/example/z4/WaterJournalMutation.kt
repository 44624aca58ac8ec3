/*
 * Describes a journal change as a token, the previously expected value (possibly null) and the new
 * value, for cold exposures or sleep records.
 */
package example.z4

import eu.z4.core.model.ColdExposure
import eu.z4.core.model.SleepRecord

sealed interface WaterJournalMutation {
    val token: String

    data class Cold(
        override val token: String,
        val expected: ColdExposure?,
        val value: ColdExposure,
    ) : WaterJournalMutation

    data class Sleep(
        override val token: String,
        val expected: SleepRecord?,
        val value: SleepRecord,
    ) : WaterJournalMutation
}
