package example.z4

/** Display preferences: appearance, the reduced-motion override and the breath cues. */
data class DisplaySettings(
    val appearance: Appearance = Appearance.SYSTEM,
    val reduceMotion: Boolean = false,
    val breathVibration: Boolean = false,
    val breathTone: Boolean = false,
)
