package eu.z4.core.model

/** Phase types that only plan version 2 can carry. */
val PHASE_TYPES_ADDED_IN_PLAN_V2: Set<PhaseType> =
    setOf(PhaseType.BREATH_HOLD, PhaseType.POSE, PhaseType.USER_TIMED)
