package example.z4.data

/** Cursor pointing at the older records of a journal page. */
data class WaterJournalCursor(val atMs: Long, val id: String)
