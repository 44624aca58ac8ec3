/*
 * Ids must be 1 to 120 characters: lowercase letter first, single separators between runs, e.g.
 * "a.b-c1".
 */
package eu.z4.core.model

object ContentIds {
    private val pattern = Regex("^[a-z][a-z0-9]*(?:[._-][a-z0-9]+)*$")

    fun valid(id: String): Boolean = id.length in 1..120 && pattern.matches(id)
}
