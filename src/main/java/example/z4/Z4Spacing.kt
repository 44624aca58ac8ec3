/*
 * Spacing steps where spaceN equals N × 4 dp; there is no space7, so the scale jumps from 24 to 32
 * dp.
 */
package example.z4

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Spacing on a 4-dp base scale. */
object Z4Spacing {
    val space1: Dp = 4.dp
    val space2: Dp = 8.dp
    val space3: Dp = 12.dp
    val space4: Dp = 16.dp
    val space5: Dp = 20.dp
    val space6: Dp = 24.dp
    val space8: Dp = 32.dp
}
