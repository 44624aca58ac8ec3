/*
 * Fixed component sizes in dp. Each control height (56, 64 and 96) meets the 48 dp targetMin, and
 * controlHold is exactly twice that minimum.
 */
package example.z4

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Sizes that aren't on the spacing or radius scales. */
object Z4Size {
    /** Minimum touch/interaction target. */
    val targetMin: Dp = 48.dp

    /** Control heights. */
    val controlMd: Dp = 56.dp
    val controlLg: Dp = 64.dp
    val controlHold: Dp = 96.dp

    /** Icon tile dimension. */
    val iconTile: Dp = 44.dp

    /** The breathing circle diameter. */
    val breathCircle: Dp = 240.dp
}
