/*
 * Builds RoutineViewModel instances for the lifecycle library from five injected dependencies: the
 * catalogue repository, routine store, plan opener, recording library and recording DAO.
 */
package example.z4

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import eu.z4.core.model.SessionPlan
import example.z4.content.CatalogueRepository
import example.z4.data.RoutineStore
import example.z4.mentalization.RecordingDao
import example.z4.mentalization.RecordingLibrary

class RoutineViewModelFactory(
    private val repository: CatalogueRepository,
    private val store: RoutineStore,
    private val openPlan: (SessionPlan) -> Boolean,
    private val library: RecordingLibrary,
    private val recordings: RecordingDao,
) : ViewModelProvider.Factory {
    /**
     * modelClass is never consulted, each call returns a new RoutineViewModel, and the cast is
     * unchecked because T is erased at runtime.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        @Suppress("UNCHECKED_CAST")
        return RoutineViewModel(repository, store, openPlan, library, recordings) as T
    }
}
