/*
 * Names four fixed areas as enum constants, with no data attached.
 */
package eu.z4.core.model

enum class Pillar { MOVE, BREATHE, MEDITATE, NOURISH }
