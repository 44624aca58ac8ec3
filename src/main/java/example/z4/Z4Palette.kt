/*
 * Groups one complete set of named Compose colors: grounds, surfaces, lines and ink, brand colors,
 * a primary action color, four element colors, and warning and danger states, most paired with an
 * "on" color for content drawn over them.
 */
package example.z4

import androidx.compose.ui.graphics.Color

/**
 * Every color is a constructor parameter without a default, so each palette must supply all of
 * them; a variant can be built with copy.
 */
data class Z4Palette(
    val ground: Color,
    val surface: Color,
    val surfaceRaised: Color,
    val surfaceSunken: Color,
    val line: Color,
    val lineStrong: Color,
    val ink: Color,
    val inkMuted: Color,
    val inkInverse: Color,
    val inverse: Color,
    val brandNavy: Color,
    val brandGold: Color,
    val sealLine: Color,
    val primary: Color,
    val onPrimary: Color,
    val primaryPressed: Color,
    val primarySoft: Color,
    val onPrimarySoft: Color,
    val air: Color,
    val onAir: Color,
    val airSoft: Color,
    val onAirSoft: Color,
    val fire: Color,
    val onFire: Color,
    val fireSoft: Color,
    val onFireSoft: Color,
    val water: Color,
    val onWater: Color,
    val waterSoft: Color,
    val onWaterSoft: Color,
    val earth: Color,
    val onEarth: Color,
    val earthSoft: Color,
    val onEarthSoft: Color,
    val warningSoft: Color,
    val onWarningSoft: Color,
    val danger: Color,
    val dangerFill: Color,
    val onDangerFill: Color,
    val dangerSoft: Color,
    val onDangerSoft: Color,
) {
    /**
     * Not stored: it reads primary on every call, so it always matches primary, and it is left out
     * of equals, copy and toString.
     */
    val focus: Color
        get() = primary
}
