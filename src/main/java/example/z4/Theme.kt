/*
 * Builds the app's Material 3 theme from the two palettes `Z4Light` and `Z4Dark`. Each palette
 * yields a color scheme and an extension-color bundle, built once at file load along with shared
 * shapes and typography. `Z4Theme` resolves light or dark from `DisplaySettings` and provides the
 * matching palette, extension colors, element and reduce-motion flag through composition locals.
 * It then wraps the content in `MaterialTheme`.
 */
package example.z4

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import eu.z4.core.model.Element

/** Light and dark extension colors, built once from the palettes. */
private val LightExtra = extraFor(Z4Light)
private val DarkExtra = extraFor(Z4Dark)

/**
 * The arguments are positional, so their order (palette, the four element colors in AIR, FIRE,
 * WATER, EARTH order, then the four palette fields) must match the parameters of `Z4Colors`.
 */
private fun extraFor(p: Z4Palette) = Z4Colors(
    p,
    p.element(Element.AIR),
    p.element(Element.FIRE),
    p.element(Element.WATER),
    p.element(Element.EARTH),
    p.warningSoft,
    p.onWarningSoft,
    p.surfaceSunken,
    p.lineStrong,
)

/**
 * These defaults apply only when no `Z4Theme` is above the reader: light extension colors, light
 * palette and motion not reduced. Static locals recompose the whole subtree when their value
 * changes, which here happens only on a theme switch or settings change.
 */
val LocalZ4Colors = staticCompositionLocalOf { LightExtra }
val LocalZ4Palette = staticCompositionLocalOf { Z4Light }
val LocalReduceMotion = staticCompositionLocalOf { false }

/**
 * The element in scope for this part of the UI; null when none is provided.
 */
val LocalElement = staticCompositionLocalOf<Element?> { null }

// Both schemes use z4's own values where M3 and z4 differ.
private val LightScheme = scheme(Z4Light, dark = false)
private val DarkScheme = scheme(Z4Dark, dark = true)

/**
 * Starts from M3's default light or dark scheme and overrides only the listed roles, so every
 * other role keeps its M3 default. The secondary container reuses the primary soft pair. In dark
 * mode, `inversePrimary` takes the light palette's primary, while light mode uses `brandGold`.
 * `onError` is a fixed color in dark mode rather than a palette value.
 */
private fun scheme(p: Z4Palette, dark: Boolean): ColorScheme {
    val scheme = if (dark) darkColorScheme() else lightColorScheme()
    return scheme.copy(
        primary = p.primary,
        onPrimary = p.onPrimary,
        primaryContainer = p.primarySoft,
        onPrimaryContainer = p.onPrimarySoft,
        inversePrimary = if (dark) Z4Light.primary else p.brandGold,
        secondaryContainer = p.primarySoft,
        onSecondaryContainer = p.onPrimarySoft,
        background = p.ground,
        onBackground = p.ink,
        surface = p.ground,
        onSurface = p.ink,
        surfaceVariant = p.surfaceSunken,
        onSurfaceVariant = p.inkMuted,
        surfaceContainerLowest = p.surface,
        surfaceContainerLow = p.surface,
        surfaceContainer = p.surface,
        surfaceContainerHigh = p.surfaceRaised,
        surfaceContainerHighest = p.surfaceRaised,
        outline = p.lineStrong,
        outlineVariant = p.line,
        error = p.danger,
        onError = if (dark) Color(0xFF3A0B16) else p.onDangerFill,
        errorContainer = p.dangerSoft,
        onErrorContainer = p.onDangerSoft,
        inverseSurface = p.inverse,
        inverseOnSurface = p.inkInverse,
    )
}

/**
 * `small` and `medium` share `radiusMd`, so components using either role get the same corner.
 */
private val Z4Shapes = Shapes(
    extraSmall = RoundedCornerShape(Z4Radius.radiusSm),
    small = RoundedCornerShape(Z4Radius.radiusMd),
    medium = RoundedCornerShape(Z4Radius.radiusMd),
    large = RoundedCornerShape(Z4Radius.radiusLg),
    extraLarge = RoundedCornerShape(Z4Radius.radiusXl),
)

private val Figtree = FontFamily(
    Font(R.font.figtree_400, FontWeight.Normal),
    Font(R.font.figtree_500, FontWeight.Medium),
    Font(R.font.figtree_600, FontWeight.SemiBold),
    Font(R.font.figtree_700, FontWeight.Bold),
)

private val Fraunces = FontFamily(
    Font(R.font.fraunces_600, FontWeight.SemiBold),
)

private val Z4Typography = z4Typography()

/** A [Z4TextSpec] applied over an M3 role's style, keeping its other fields untouched. */
private fun Z4TextSpec.style(
    base: TextStyle,
    tabular: Boolean = false,
): TextStyle {
    // Display specs use Fraunces and all others use Figtree. Fraunces is bundled only at SemiBold.
    val family = if (display) Fraunces else Figtree
    // No bundled face for 650; use 600.
    val weight = FontWeight(if (this.weight == 650) 600 else this.weight)
    // `"tnum"` turns on OpenType tabular figures, which give every digit the same width so
    // changing numbers do not shift sideways. When `tabular` is false, the base role's feature
    // settings are kept.
    return base.copy(
        fontSize = size,
        lineHeight = lineHeight,
        letterSpacing = letterSpacing,
        fontWeight = weight,
        fontFamily = family,
        fontFeatureSettings = if (tabular) "tnum" else base.fontFeatureSettings,
    )
}

private fun z4Typography(): Typography {
    // `m` holds M3's default styles. Every spec is copied over one of them, so any field a spec
    // does not set keeps its M3 value. Roles without a z4 spec (`displayMedium`, `titleSmall`,
    // `bodySmall`) keep M3 metrics and only switch to Figtree. `titleSmall` is also made SemiBold.
    val m = Typography()

    fun TextStyle.sans() = copy(fontFamily = Figtree)

    return Typography(
        displayLarge = Z4Type.timer.style(m.displayLarge, tabular = true),
        displayMedium = m.displayMedium.sans(),
        displaySmall = Z4Type.stat.style(m.displaySmall, tabular = true),
        headlineLarge = Z4Type.screenTitle.style(m.headlineLarge),
        headlineMedium = Z4Type.screenTitle.style(m.headlineMedium),
        headlineSmall = Z4Type.phase.style(m.headlineSmall),
        titleLarge = Z4Type.cardTitle.style(m.titleLarge),
        titleMedium = Z4Type.title.style(m.titleMedium),
        titleSmall = m.titleSmall.sans().copy(fontWeight = FontWeight.SemiBold),
        bodyLarge = Z4Type.body.style(m.bodyLarge),
        bodyMedium = Z4Type.bodySm.style(m.bodyMedium),
        bodySmall = m.bodySmall.sans(),
        labelLarge = Z4Type.label.style(m.labelLarge),
        labelMedium = Z4Type.labelSm.style(m.labelMedium),
        labelSmall = Z4Type.overline.style(m.labelSmall),
    )
}

/**
 * z4 theme. [settings] drives the appearance: SYSTEM follows the device, LIGHT and
 * DARK force one. [element] is provided through [LocalElement].
 */
@Composable
fun Z4Theme(
    settings: DisplaySettings,
    element: Element? = null,
    content: @Composable () -> Unit,
) {
    // SYSTEM reads `isSystemInDarkTheme()` during composition, so the theme follows the device's
    // mode. LIGHT and DARK ignore the device.
    val dark =
        when (settings.appearance) {
            Appearance.SYSTEM -> isSystemInDarkTheme()
            Appearance.LIGHT -> false
            Appearance.DARK -> true
        }

    // These locals are provided outside `MaterialTheme`, so the content sees them along with the
    // M3 theme. `element` is passed through unchanged, and null means no element is in scope.
    CompositionLocalProvider(
        LocalZ4Colors provides (if (dark) DarkExtra else LightExtra),
        LocalZ4Palette provides (if (dark) Z4Dark else Z4Light),
        LocalElement provides element,
        LocalReduceMotion provides settings.reduceMotion,
    ) {
        MaterialTheme(
            colorScheme = if (dark) DarkScheme else LightScheme,
            shapes = Z4Shapes,
            typography = Z4Typography,
            content = content,
        )
    }
}
