/*
 * Outcome codes that RoutineUiState carries in its single nullable message field.
 */
package example.z4

enum class RoutineMessage {
    SAVED,
    CONFLICT,
    SAVE_FAILED,
    BUSY_PRACTICE,
    NEEDS_REVIEW,
    REMOVED,
    RESTORE_FAILED,
    RECORDING_MISSING,
    /** The store refused the save on a CHECK constraint (a storage cap). */
    TOO_MANY,
}
