package example.z4.data

/** Cursor pointing at the older records of a journal page. */
internal data class WaterJournalCursor(val atMs: Long, val id: String)
