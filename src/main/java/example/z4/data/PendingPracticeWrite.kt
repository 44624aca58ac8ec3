package example.z4.data

/** A pending write of a saved practice and its kind. */
data class PendingPracticeWrite(val value: SavedPractice, val kind: String)
