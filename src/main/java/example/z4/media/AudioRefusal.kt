package example.z4.media

/** Reasons a media load can be refused. */
enum class AudioRefusal {
    /** A practice is running. */
    PRACTICE_ACTIVE,

    /** The controller is not connected. */
    NOT_CONNECTED,
}
