/*
 * Holds a Move session's repetitions, sets and rest, and builds one from three text fields, giving
 * null instead of throwing when a field is not a plain decimal number or falls outside the init
 * block's ranges.
 */
package eu.z4.core.model

/** Repetitions, sets and rest of a Move session; the constructor enforces all limits. */
data class MoveConfiguration(
    val repetitions: Int = 5,
    val sets: Int = 1,
    val restSeconds: Int = 10,
) {
    init {
        require(repetitions in 1..SessionLimits.MAX_TARGET_REPS)
        require(sets in 1..MAX_SETS)
        require(restSeconds in 0..MAX_REST_SECONDS)
    }

    companion object {
        const val MAX_SETS = 20
        const val MAX_REST_SECONDS = 3_600

        private fun parse(value: String): Int? {
            // Only ASCII digits pass, so "-1", "+5", " 5" and an empty field all give null.
            if (value.isEmpty() || !value.all { it in '0'..'9' }) return null
            return value.toIntOrNull() // rejects overflow, never throws
        }

        fun parse(repetitions: String, sets: String, restSeconds: String): MoveConfiguration? = try {
            // A null field returns null from the whole function, and a parsed but out-of-range
            // value such as sets "0" fails in the constructor and becomes null too.
            MoveConfiguration(parse(repetitions) ?: return null, parse(sets) ?: return null, parse(restSeconds) ?: return null)
        } catch (_: IllegalArgumentException) { null }
    }
}
