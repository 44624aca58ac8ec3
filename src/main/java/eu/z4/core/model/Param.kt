/*
 * Enumerates the fixed set of exercise parameters, each with inclusive integer bounds that
 * ParamSpec checks its own range and default against.
 */
package eu.z4.core.model

/**
 * A tunable exercise parameter, identified by an **identifier** rather than free text.
 * The closed parameter set is an enum: a small shared vocabulary every exercise draws from.
 *
 * Each parameter carries hard bounds; [ParamSpec] rejects a spec outside them
 * at its source.
 */
enum class Param(val minimum: Int, val maximum: Int) {
    DURATION_S(1, 86_400),      // how long a timed exercise runs, in seconds
    REPS(1, 10_000),            // repetitions per set
    SETS(1, 20),                // how many times the rep sequence repeats
    /**
     * Zero is allowed here, unlike the active parameters, so a spec may have no rest.
     */
    REST_S(0, 3_600),           // gap between sets
    DISTANCE_M(1, 1_000_000),   // distance, in metres
    INHALE_S(1, 60),            // breathing cycle:
    /**
     * Holds may be zero, while inhale and exhale need at least one second.
     */
    HOLD_IN_S(0, 60),           //   inhale / hold-in /
    EXHALE_S(1, 60),            //   exhale / hold-out lengths,
    HOLD_OUT_S(0, 60),          //   in seconds.
    CYCLES(1, 100),             // breathing cycle:
    ROUNDS(1, 50),              //   how many cycles / how many rounds.
}
