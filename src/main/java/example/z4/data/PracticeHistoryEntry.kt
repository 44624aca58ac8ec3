/*
 * Each history entry is a loaded SavedPractice or an Unavailable placeholder, both exposing a
 * display key and sort time.
 */
package example.z4.data

sealed interface PracticeHistoryEntry {
    val displayKey: String
    val sortAtMs: Long

    data class Available(val practice: SavedPractice) : PracticeHistoryEntry {
        override val displayKey: String
            get() = practice.displayKey
        /**
         * Uses recoveryCreatedAtMs when present, otherwise startedAtMs.
         */
        override val sortAtMs: Long
            get() = practice.recoveryCreatedAtMs ?: practice.startedAtMs
    }

    data class Unavailable(
        override val displayKey: String,
        override val sortAtMs: Long,
        val recoveryCopy: Boolean,
    ) : PracticeHistoryEntry
}
