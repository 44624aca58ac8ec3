/*
 * Identifies a plan by a non-blank id and a positive revision.
 */
package eu.z4.core.model

data class PlanSource(val id: String, val revision: Int) {
    init {
        require(id.isNotBlank() && revision > 0)
    }
}
