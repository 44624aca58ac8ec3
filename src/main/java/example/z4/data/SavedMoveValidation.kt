/*
 * Validates saved-move names, plans and ids, failing through require with
 * IllegalArgumentException.
 */
package example.z4.data

import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.SessionPlan
import java.util.UUID

object SavedMoveValidation {
    fun name(value: String): String {
        val trimmed = value.trim()
        require(trimmed.length in 1..80 && trimmed.all { !it.isISOControl() })
        return trimmed
    }

    fun validName(value: String): Boolean = try {
        name(value)
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    fun plan(value: SessionPlan): SessionPlan {
        require(value.pillar == Pillar.MOVE && value.source == null)
        require(value.phases.any { it.type == PhaseType.REPS })
        require(value.phases.none { it.type in setOf(PhaseType.RETENTION, PhaseType.AUDIO) })
        val focus = value.phases.indexOfFirst { it.isBreathing }
        // The first breathing phase must follow a PREPARE phase; indexOfFirst returns -1 when
        // there is none, so that fails too.
        require(focus > 0 && value.phases[focus - 1].type == PhaseType.PREPARE)
        // Returns the plan as re-decoded from its own encoding.
        return PlanCodec.decode(PlanCodec.encode(value))
    }

    fun id(value: String) {
        // Only canonical lowercase UUID text passes, since parsing then printing must reproduce
        // it.
        require(UUID.fromString(value).toString() == value)
    }
}
