/*
 * Two kinds of planning problem, each keeping the failing step so callers can report its key.
 */
package eu.z4.core.model

/** Why a routine cannot be planned, tied to the step it came from. */
sealed interface RoutineProblem {
    val step: RoutineStep

    data class MissingActivity(override val step: RoutineStep) : RoutineProblem

    data class InvalidConfiguration(override val step: RoutineStep, val reason: String) : RoutineProblem
}
