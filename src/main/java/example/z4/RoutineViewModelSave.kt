/*
 * Saves a routine definition through the store, first checking that every pinned step recording is
 * still retained by the library, then turns the outcome into a UI state update. Only a Saved
 * result clears the draft and triggers library cleanup.
 */
package example.z4

import eu.z4.core.model.RoutineDefinition
import example.z4.data.RoutineSaveResult

internal suspend fun RoutineViewModel.saveRoutine(
    definition: RoutineDefinition,
    draft: RoutineDraft,
) {
    // Steps without a recording add nothing, so a routine with no recordings skips the library
    // check entirely.
    val pins = definition.steps.mapNotNull { it.recording?.pin() }
    val result = runCatching {
        if (pins.isEmpty()) {
            writeRoutine(definition, draft)
        } else {
            val library = requireNotNull(library)
            // Only write while every pinned recording is still retained by the library.
            library.holding {
                val allRetained = pins.all { library.retained(it) }
                if (allRetained) writeRoutine(definition, draft) else null
            }
        }
    }
    // A success carrying null is reported as a missing recording; a thrown exception also gives
    // null from getOrNull but goes to SAVE_FAILED, or to TOO_MANY when a CHECK constraint failed.
    if (result.isSuccess && result.getOrNull() == null) {
        update { it.copy(saving = false, message = RoutineMessage.RECORDING_MISSING) }
    } else {
        update { current ->
            when (result.getOrNull()) {
                is RoutineSaveResult.Saved -> {
                    cleanUpLibrary()
                    current.copy(draft = null, saving = false, message = RoutineMessage.SAVED)
                }
                RoutineSaveResult.Conflict -> current.copy(saving = false, message = RoutineMessage.CONFLICT)
                null -> current.copy(
                    saving = false,
                    message = if (result.exceptionOrNull()?.message?.contains("CHECK constraint failed") == true) {
                        RoutineMessage.TOO_MANY
                    } else {
                        RoutineMessage.SAVE_FAILED
                    },
                )
            }
        }
    }
}

/**
 * Passes the draft's baseRevision and the current wall-clock millis to the store.
 */
private suspend fun RoutineViewModel.writeRoutine(
    definition: RoutineDefinition,
    draft: RoutineDraft,
): RoutineSaveResult = store.save(definition, draft.baseRevision, System.currentTimeMillis())
