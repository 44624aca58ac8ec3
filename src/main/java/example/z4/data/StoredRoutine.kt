package example.z4.data

import eu.z4.core.model.RoutineDefinition

/** A stored routine; [definition] may be null. */
data class StoredRoutine(
    val id: String,
    val revision: Int,
    val title: String,
    val favorite: Boolean,
    val definition: RoutineDefinition?,
)
