/*
 * Identifies a content revision; invalid ids and non-positive revisions are rejected.
 */
package eu.z4.core.model

data class ActivityRef(val id: String, val revision: Int) {
    init {
        require(ContentIds.valid(id) && revision > 0)
    }
}
