package example.z4

import androidx.compose.ui.graphics.Color

/**
 * Theme colors: the base [Z4Palette], the color sets of the four elements,
 * and the warning and track colors.
 */
data class Z4Colors(
    val palette: Z4Palette,

    // The four elements
    val air: ElementColors,
    val fire: ElementColors,
    val water: ElementColors,
    val earth: ElementColors,

    // Semantic
    val warning: Color,
    val onWarning: Color,

    // Tracks (timer ring + seekbar)
    val track: Color,
    val trackStrong: Color,
) {
    /** The breathing base color: air's soft tint. */
    val breathe: Color get() = air.soft
    /** @see breathe */
    val onBreathe: Color get() = air.onSoft
}
