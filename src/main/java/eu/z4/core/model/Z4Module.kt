/*
 * Fixed catalogue of sixteen modules, four per element, with ids 1 through 16. The last module of
 * each element is reserved and cannot be assigned. Lookups go by id and reject unknown ids, and
 * assignable lookups also reject reserved ones.
 */
package eu.z4.core.model

/**
 * The 16 practices, grouped by element. Reserved modules cannot be assigned.
 */
enum class Z4Module(
    val id: Int,
    val element: Element,
    val assignable: Boolean = true,
) {
    ENERGY_EXERCISES(1, Element.AIR),
    BREATHING(2, Element.AIR),
    MENTALIZATION(3, Element.AIR),
    RESERVED_4(4, Element.AIR, assignable = false),
    CARDIO_EXERCISE(5, Element.FIRE),
    MORNING_STRETCHING(6, Element.FIRE),
    FIRE_BREATHING(7, Element.FIRE),
    RESERVED_8(8, Element.FIRE, assignable = false),
    COLD_EXPOSURE(9, Element.WATER),
    WATER_DRINKING(10, Element.WATER),
    POSES(11, Element.WATER),
    SLEEP(12, Element.WATER),
    FOOD(13, Element.EARTH),
    JUICING(14, Element.EARTH),
    FASTING(15, Element.EARTH),
    RESERVED_16(16, Element.EARTH, assignable = false);

    companion object {
        /**
         * Keeps declaration order: thirteen modules, leaving out 4, 8 and 16.
         */
        val assigned: List<Z4Module> = entries.filter { it.assignable }
        fun byId(id: Int): Z4Module =
            entries.firstOrNull { it.id == id } ?: throw IllegalArgumentException("Unknown Z4 module id $id")
        /**
         * Both failures throw IllegalArgumentException.
         */
        fun assignable(id: Int): Z4Module = byId(id).also {
            require(it.assignable) { "Z4 module id $id is reserved" }
        }
    }
}
