/*
 * Wraps a stored move plan with its library metadata.
 */
package example.z4.data

import eu.z4.core.model.PlanSource
import eu.z4.core.model.SessionPlan

data class SavedMoveSetup(val id: String, val name: String, val plan: SessionPlan, val favorite: Boolean, val archived: Boolean, val revision: Long, val createdAtMs: Long) {
    /**
     * Gives the plan a saved-move id and revision 1, and records the stored plan's id and revision
     * as its source.
     */
    val sessionPlan: SessionPlan get() = plan.copy(id = "saved-move.$id", title = name, revision = 1, source = PlanSource(plan.id, plan.revision))
}
