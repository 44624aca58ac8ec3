/*
 * Declares the store contract for cold exposures and sleep records: change signals, cursor-paged
 * reads, lookup by session attempt, and token-keyed conditional saves.
 */
package example.z4.data

import eu.z4.core.model.ColdExposure
import eu.z4.core.model.SleepRecord

import kotlinx.coroutines.flow.Flow

interface WaterJournalStore {
    /**
     * Emits only Unit, so a collector learns that cold data changed and must read pages again to
     * see what changed.
     */
    fun coldChanges(): Flow<Unit>
    fun sleepChanges(): Flow<Unit>
    suspend fun coldPage(before: WaterJournalCursor? = null, size: Int = 40): WaterJournalPage<ColdExposure>
    suspend fun sleepPage(before: WaterJournalCursor? = null, size: Int = 40): WaterJournalPage<SleepRecord>
    suspend fun coldForAttempt(sessionId: String, phaseId: String, attempt: Int): ColdExposure?
    suspend fun saveCold(token: String, expected: ColdExposure?, value: ColdExposure): Boolean
    suspend fun saveSleep(token: String, expected: SleepRecord?, value: SleepRecord): Boolean
}
