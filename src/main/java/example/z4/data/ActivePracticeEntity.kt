package example.z4.data

/** Links a slot to the session of the practice in progress. */
data class ActivePracticeEntity(
    val slot: Int = 1,
    val sessionId: String
)
