/*
 * Saving a catalogue ends saved at a revision, in conflict, or invalid with a reason.
 */
package example.z4.data

sealed interface CatalogueSaveResult {
    data class Saved(val revision: Int): CatalogueSaveResult
    data class Conflict(val currentRevision: Int?): CatalogueSaveResult
    data class Invalid(val reason: String): CatalogueSaveResult
}
