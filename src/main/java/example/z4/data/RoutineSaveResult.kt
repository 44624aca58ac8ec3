package example.z4.data

/** Outcome of saving a routine. */
sealed interface RoutineSaveResult {
    /** New persisted revision. */
    data class Saved(val revision: Int) : RoutineSaveResult
    /** The save was rejected because of a conflict. */
    data object Conflict : RoutineSaveResult
}
