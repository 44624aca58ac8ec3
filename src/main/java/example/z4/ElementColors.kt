package example.z4

import androidx.compose.ui.graphics.Color

/**
 * The colours of one element.
 */
data class ElementColors(
    val fill: Color,
    val onFill: Color,
    val soft: Color,
    val onSoft: Color,
)
