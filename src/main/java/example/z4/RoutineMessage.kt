/*
 * Outcome codes that RoutineUiState carries in its single nullable message field.
 */
package example.z4

internal enum class RoutineMessage {
    SAVED,
    CONFLICT,
    SAVE_FAILED,
    BUSY_PRACTICE,
    NEEDS_REVIEW,
    REMOVED,
    RESTORE_FAILED,
    RECORDING_MISSING,
}
