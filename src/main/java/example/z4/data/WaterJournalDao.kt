/*
 * Declares suspending reads and writes for sleep and cold-exposure records, pages bounded by an
 * optional time and id with a limit, change flows, and request receipts looked up by token.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow

/** Storage access for the sleep and cold-exposure journals. */
interface WaterJournalDao {
    suspend fun saveSleep(value: SleepRecordEntity)
    suspend fun sleep(id: String): SleepRecordEntity?
    suspend fun cold(id: String): ColdExposureEntity?
    suspend fun saveCold(value: ColdExposureEntity)
    suspend fun sleepPage(beforeMs: Long?, beforeId: String?, limit: Int): List<SleepRecordEntity>
    suspend fun coldPage(beforeMs: Long?, beforeId: String?, limit: Int): List<ColdExposureEntity>
    /**
     * Returns the cold record for this session, phase and attempt number, or null.
     */
    suspend fun coldAttempt(sessionId: String, phaseId: String, attempt: Int): ColdExposureEntity?
    fun sleepChanges(): Flow<Int>
    fun coldChanges(): Flow<Int>
    suspend fun receipt(value: WaterJournalRequestEntity)
    suspend fun request(token: String): WaterJournalRequestEntity?
}
