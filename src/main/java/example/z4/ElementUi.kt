/*
 * UI extensions of the core Element: its colours from the current theme, its icon and title
 * resources, and the element a session plan is bound to.
 */
package example.z4

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import eu.z4.core.model.Element
import eu.z4.core.model.SessionPlan

/** This element's colours in the current theme's [LocalZ4Colors]. */
@Composable
@ReadOnlyComposable
@JvmName("elementTint")
fun Element.tint(): ElementColors = tint(this)

/** The colours of [element] in the current theme's [LocalZ4Colors]. */
@Composable
@ReadOnlyComposable
fun tint(element: Element): ElementColors {
    val colors = LocalZ4Colors.current
    return when (element) {
        Element.AIR -> colors.air
        Element.FIRE -> colors.fire
        Element.WATER -> colors.water
        Element.EARTH -> colors.earth
    }
}

/** The drawable that stands for this element. */
@get:DrawableRes
val Element.icon: Int
    get() = when (this) {
        Element.AIR -> R.drawable.ic_air
        Element.FIRE -> R.drawable.ic_fire
        Element.WATER -> R.drawable.ic_water
        Element.EARTH -> R.drawable.ic_earth
    }

/** The string resource that names this element. */
@get:StringRes
val Element.title: Int
    get() = when (this) {
        Element.AIR -> R.string.element_air
        Element.FIRE -> R.string.element_fire
        Element.WATER -> R.string.element_water
        Element.EARTH -> R.string.element_earth
    }

/** The element [plan] is bound to, or null when it has none (see [SessionPlan.element]). */
fun Element.Companion.of(plan: SessionPlan): Element? = plan.element
