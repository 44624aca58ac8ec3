/*
 * Wraps ordered history entries; practices keeps only Available ones, and hasUnavailable reports
 * whether any Unavailable entry exists.
 */
package example.z4.data

data class PracticeHistory(
    val entries: List<PracticeHistoryEntry> = emptyList(),
) {
    val practices: List<SavedPractice>
        get() = entries.filterIsInstance<PracticeHistoryEntry.Available>().map { it.practice }
    val hasUnavailable: Boolean
        get() = entries.any { it is PracticeHistoryEntry.Unavailable }
}
