/*
 * Abstracts practice persistence: an observable history, saving a snapshot under an event kind,
 * preserving conflicting recoveries, and reading the active practice.
 */
package example.z4.data

import kotlinx.coroutines.flow.Flow

interface PracticeStore {
    fun recent(): Flow<PracticeHistory>
    suspend fun save(practice: SavedPractice, eventKind: String)
    suspend fun preserveConflict(recovery: PracticeRecovery): SavedPractice?
    suspend fun active(): SavedPractice?
}
