/*
 * Maps each Pillar exhaustively to a Z4Module and an Element. MOVE has no module, so legacyModule
 * is null for it, and BREATHE and MEDITATE share AIR.
 */
package eu.z4.core.model

/** Mappings from a pillar to its legacy module and element. */
val Pillar.legacyModule: Z4Module?
    get() = when (this) {
        Pillar.BREATHE -> Z4Module.BREATHING
        Pillar.MEDITATE -> Z4Module.MENTALIZATION
        Pillar.MOVE -> null
        Pillar.NOURISH -> Z4Module.FOOD
    }

val Pillar.legacyElement: Element
    get() = when (this) {
        Pillar.BREATHE, Pillar.MEDITATE -> Element.AIR
        Pillar.MOVE -> Element.FIRE
        Pillar.NOURISH -> Element.EARTH
    }
