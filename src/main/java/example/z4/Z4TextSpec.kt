package example.z4

import androidx.compose.ui.unit.TextUnit

/**
 * One typography role: size + line height + weight + tracking, paired to a
 * named role by [Z4Type].
 */
data class Z4TextSpec(
    val size: TextUnit,
    val lineHeight: TextUnit,
    val weight: Int,
    val letterSpacing: TextUnit,
    /** True for the display roles. */
    val display: Boolean,
)
