package example.z4.mentalization

/**
 * What the user chose for a timed session.
 */
data class TimerChoice(
    val minutes: Int = 20,
    val opening: Boolean = true,
    /** null = no intervals. */
    val intervalMinutes: Int? = null,
    val ending: Boolean = true,
)
