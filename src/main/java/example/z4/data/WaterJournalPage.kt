/*
 * Holds one page: its records, a count of unreadable entries, and an optional cursor to older
 * records.
 */
package example.z4.data

data class WaterJournalPage<T>(val records: List<T>, val unreadable: Int, val older: WaterJournalCursor?)
