/*
 * Defines the light and dark palettes and maps each Element to its four palette colors. Both
 * palettes pass 41 colors by position, so each entry's meaning comes only from its place in
 * Z4Palette's constructor, and the Nth entry of Z4Dark is the dark counterpart of the Nth entry of
 * Z4Light. element() reads named palette properties, so it does not depend on that order.
 */
package example.z4

import androidx.compose.ui.graphics.Color
import eu.z4.core.model.Element

// ---- Palettes (light + dark), in Z4Palette's parameter order. ----

val Z4Light = Z4Palette(
    Color(0xFFF6F4EE),
    Color(0xFFFFFFFF),
    Color(0xFFFDFCF9),
    Color(0xFFECE9E1),
    Color(0xFFE2DED4),
    Color(0xFF7A756B),
    Color(0xFF141A2E),
    Color(0xFF4F566B),
    Color(0xFFF3F1EA),
    Color(0xFF1A2240),
    Color(0xFF1A2551),
    Color(0xFFE2BD62),
    Color(0xFF1A2551),
    Color(0xFF23306E),
    Color(0xFFFFFFFF),
    Color(0xFF1A2558),
    Color(0xFFE4E7F4),
    Color(0xFF1E2A62),
    Color(0xFFF2B518),
    Color(0xFF2A1D00),
    Color(0xFFFFF2C7),
    Color(0xFF6B4A00),
    Color(0xFFD63A1C),
    Color(0xFFFFFFFF),
    Color(0xFFFFE3DA),
    Color(0xFF8F2410),
    Color(0xFF19B3C9),
    Color(0xFF00262D),
    Color(0xFFD8F3F7),
    Color(0xFF035865),
    Color(0xFF3F7F24),
    Color(0xFFFFFFFF),
    Color(0xFFE5F0D6),
    Color(0xFF35571A),
    Color(0xFFEBE7F7),
    Color(0xFF3B2D72),
    Color(0xFFB0243F),
    Color(0xFFB0243F),
    Color(0xFFFFFFFF),
    Color(0xFFFBE1E6),
    Color(0xFF7A1A2C),
)

/**
 * Must keep the same argument order as Z4Light. Every argument is a Color, so two swapped entries
 * still compile but land on the wrong properties.
 */
val Z4Dark = Z4Palette(
    Color(0xFF0B1020),
    Color(0xFF141A2E),
    Color(0xFF1B2238),
    Color(0xFF0E1426),
    Color(0xFF263050),
    Color(0xFF6A7596),
    Color(0xFFEEEBE3),
    Color(0xFFA9AFC4),
    Color(0xFF141A2E),
    Color(0xFFEEEBE3),
    Color(0xFF1A2551),
    Color(0xFFE2BD62),
    Color(0xFFE2BD62),
    Color(0xFFE7C46B),
    Color(0xFF1A1406),
    Color(0xFFF0D38A),
    Color(0xFF2B2A1F),
    Color(0xFFF3DFA6),
    Color(0xFFFFCB45),
    Color(0xFF2A1D00),
    Color(0xFF352A0A),
    Color(0xFFFFE7A3),
    Color(0xFFFF7A55),
    Color(0xFF2A0A02),
    Color(0xFF3F1A12),
    Color(0xFFFFD3C4),
    Color(0xFF45D3E6),
    Color(0xFF00262D),
    Color(0xFF0B3138),
    Color(0xFFBDEFF6),
    Color(0xFF9CCB5E),
    Color(0xFF142405),
    Color(0xFF22300F),
    Color(0xFFDCEEC0),
    Color(0xFF241F3D),
    Color(0xFFDCD5FB),
    Color(0xFFFF9FB0),
    Color(0xFFC0304D),
    Color(0xFFFFFFFF),
    Color(0xFF45162A),
    Color(0xFFFFD6DE),
)

/** The [ElementColors] of one [Element], taken from this palette. */
fun Z4Palette.element(e: Element): ElementColors = when (e) {
    // Arguments go as base, on-base, soft, on-soft, and Z4Colors reads the third as soft and the
    // fourth as onSoft. The when has no else branch, so a new Element stops compilation until it
    // gets a branch.
    Element.AIR -> ElementColors(air, onAir, airSoft, onAirSoft)
    Element.FIRE -> ElementColors(fire, onFire, fireSoft, onFireSoft)
    Element.WATER -> ElementColors(water, onWater, waterSoft, onWaterSoft)
    Element.EARTH -> ElementColors(earth, onEarth, earthSoft, onEarthSoft)
}
