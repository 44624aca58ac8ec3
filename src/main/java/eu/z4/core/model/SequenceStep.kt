/*
 * A timed instruction step. Construction throws ContentException if the id is invalid or the
 * duration lies outside Param.DURATION_S's inclusive range.
 */
package eu.z4.core.model

data class SequenceStep(
    val id: String,
    val instruction: Localized,
    val durationS: Int,
) {
    init {
        check(ContentIds.valid(id)) { "Invalid sequence step id $id" }
        check(durationS in Param.DURATION_S.minimum..Param.DURATION_S.maximum) {
            "Sequence step $id: invalid duration"
        }
    }
}
