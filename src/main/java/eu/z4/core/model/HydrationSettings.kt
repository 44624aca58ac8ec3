/*
 * Validated water settings: three quick quantities from 1 to 3000 ml and an optional target up to
 * MAX_TARGET_ML, replaceable by index.
 */
package eu.z4.core.model

/** Quick quantities and an optional daily target for water tracking. */
data class HydrationSettings(
    /** Three quick quantities in ml, each between 1 and 3000. */
    val firstMl: Int = 200,
    val secondMl: Int = 250,
    val thirdMl: Int = 500,
    /** Optional daily target in ml. */
    val dailyTargetMl: Int? = null,
) {
  init {
    require(listOf(firstMl, secondMl, thirdMl).all { it in 1..WaterEvent.MAX_ML })
    require(dailyTargetMl == null || dailyTargetMl in 1..MAX_TARGET_ML)
  }

  /**
   * Listed in index order, matching withQuantity's 0, 1 and 2.
   */
  val quantities: List<Int>
    get() = listOf(firstMl, secondMl, thirdMl)

  /** Replaces the quick quantity at [index] (0 to 2). */
  fun withQuantity(index: Int, ml: Int): HydrationSettings =
      when (index) {
        0 -> copy(firstMl = ml)
        1 -> copy(secondMl = ml)
        2 -> copy(thirdMl = ml)
        else -> throw IllegalArgumentException("Unknown quick quantity")
      }

  companion object {
    const val MAX_TARGET_ML = 20000
  }
}
