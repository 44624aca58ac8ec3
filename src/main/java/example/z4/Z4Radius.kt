/*
 * Corner radii rising from 10 to 32 dp; radiusFull at 999 dp is larger than every size in Z4Size.
 */
package example.z4

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Corner radii. */
object Z4Radius {
    val radiusSm: Dp = 10.dp
    val radiusMd: Dp = 16.dp
    val radiusLg: Dp = 24.dp
    val radiusXl: Dp = 32.dp
    val radiusFull: Dp = 999.dp
}
