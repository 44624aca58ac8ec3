package example.z4.data

import eu.z4.core.model.SessionPlan

/** Data for creating a saved move. */
data class SavedMoveCreate(
    val id: String,
    val name: String,
    val plan: SessionPlan,
    val createdAtMs: Long,
)
