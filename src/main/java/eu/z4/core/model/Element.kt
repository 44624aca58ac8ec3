/*
 * Four elements, each listing the matching modules from Z4Module.assigned, refiltered on every
 * read.
 */
package eu.z4.core.model

enum class Element {
    AIR,
    FIRE,
    WATER,
    EARTH,
    ;

    val modules: List<Z4Module>
        get() = Z4Module.assigned.filter { it.element == this }

    companion object
}
