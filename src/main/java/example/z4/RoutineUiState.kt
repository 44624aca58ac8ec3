/*
 * Gathers what the routine screens show: catalogue loading, stored routines, an open draft, save
 * progress, messages and a removed routine.
 */
package example.z4

import eu.z4.core.model.ActivityCatalogue

import example.z4.content.CatalogueState
import example.z4.data.RoutineEntity
import example.z4.data.StoredRoutine

data class RoutineUiState(
    val catalogue: CatalogueState = CatalogueState.Loading,
    val routines: List<StoredRoutine> = emptyList(),
    /** True until the stored routines first arrive or fail to load. */
    val loading: Boolean = true,
    val routinesError: Boolean = false,
    val draft: RoutineDraft? = null,
    val saving: Boolean = false,
    val activity: ActivityDraft? = null,
    val message: RoutineMessage? = null,
    val removed: RoutineEntity? = null,
    val confirmDiscard: Boolean = false,
    val library: LibraryChoices = LibraryChoices(),
) {
    /**
     * Null while the catalogue is Loading or any other non-Ready state.
     */
    val ready: CatalogueState.Ready? get() = catalogue as? CatalogueState.Ready
    /**
     * Reached through ready, so it is null whenever ready is null.
     */
    val activities: ActivityCatalogue? get() = ready?.content?.catalogue
}
