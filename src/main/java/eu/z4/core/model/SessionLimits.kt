package eu.z4.core.model

/** Plan validation bounds shared by every plan producer and consumer. */
object SessionLimits {
    /** Maximum phases in one session plan. */
    const val MAX_PHASES: Int = 500

    /** Maximum planned target repetitions. */
    const val MAX_TARGET_REPS: Int = 1_000_000

    /** Maximum target distance, in meters. */
    const val MAX_DISTANCE_M: Int = 1_000_000

    /** Maximum duration of one phase: twenty-four hours. */
    const val MAX_PHASE_DURATION_MS: Long = 24L * 60L * 60L * 1_000L
}
