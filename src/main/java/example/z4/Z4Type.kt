/*
 * Fixed text specs for each role, with every line height at or above its size (timer puts 48 sp
 * text on 52 sp lines). Only screenTitle and cardTitle set display.
 */
package example.z4

import androidx.compose.ui.unit.sp

/** Named typography roles. */
object Z4Type {
    val screenTitle = Z4TextSpec(32.sp, 38.sp, 600, -0.4.sp, display = true)
    val cardTitle = Z4TextSpec(22.sp, 28.sp, 600, -0.2.sp, display = true)
    val timer = Z4TextSpec(48.sp, 52.sp, 600, -1.sp, display = false)
    val stat = Z4TextSpec(28.sp, 32.sp, 700, -0.4.sp, display = false)
    val title = Z4TextSpec(17.sp, 24.sp, 650, 0.sp, display = false)
    val phase = Z4TextSpec(22.sp, 29.sp, 600, 0.sp, display = false)
    val body = Z4TextSpec(16.sp, 24.sp, 400, 0.sp, display = false)
    val bodySm = Z4TextSpec(14.sp, 20.sp, 400, 0.sp, display = false)
    /**
     * The label roles and overline use positive tracking, while the four largest roles use
     * negative tracking.
     */
    val label = Z4TextSpec(15.sp, 20.sp, 650, 0.100.sp, display = false)
    val labelSm = Z4TextSpec(13.sp, 16.sp, 600, 0.200.sp, display = false)
    val overline = Z4TextSpec(12.sp, 16.sp, 700, 1.sp, display = false)
}
