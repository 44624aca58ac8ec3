/*
 * Lists the authored execution shapes a movement can take.
 */
package eu.z4.core.model

/**
 * The authored execution shape of a movement.
 */
enum class ExecutionType {
    REPETITIONS,
    TIMED,
    USER_TIMED,
    POSE,
    BREATHING,
    SEQUENCE,
    AUDIO,
    CHECK_IN,
}
