package example.z4.data

/** Saved hydration settings; the id defaults to 1. */
data class HydrationSettingsEntity(
    val id: Int = 1,
    val firstMl: Int,
    val secondMl: Int,
    val thirdMl: Int,
    val dailyTargetMl: Int?,
)
