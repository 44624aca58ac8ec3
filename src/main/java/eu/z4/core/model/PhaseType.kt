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

    /** 呼吸类阶段之一，以计时（`TIMED`）结束。 */
    BREATH_HOLD,

    POSE,

    /** 由用户自己结束的一段计时（`USER` 完成），可带距离目标。 */
    USER_TIMED,
}
