/*
 * Outcomes of deciding a write: apply, already applied, or conflict.
 */
package eu.z4.core.model

sealed interface WriteDecision {
    data object Apply : WriteDecision
    data object AlreadyApplied : WriteDecision
    data class Conflict(val currentRevision: Int?) : WriteDecision
}
