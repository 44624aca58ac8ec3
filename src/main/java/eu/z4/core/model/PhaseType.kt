/*
 * Enumerates the kinds of phase; PhaseSpec derives each kind's only allowed completion mode from
 * it.
 */
package eu.z4.core.model

enum class PhaseType {
    PREPARE,
    TIMED_MOVE,
    REPS,
    REST,
    INHALE,
    EXHALE,
    RETENTION,
    RECOVERY,
    AUDIO,
    CHECK_IN,

    /** One of the breathing phases; it ends when its time is up (`TIMED`). */
    BREATH_HOLD,

    POSE,

    /** A timed span that the user ends (`USER` completion); it may carry a distance target. */
    USER_TIMED,
}
