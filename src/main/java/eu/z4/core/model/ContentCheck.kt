/*
 * This same-package check takes precedence over Kotlin's standard one, so sibling files throw
 * ContentException.
 */
package eu.z4.core.model

/** Requires [condition] of authored content, else throws a [ContentException] with [message]. */
fun check(condition: Boolean, message: () -> String) {
    if (!condition) throw ContentException(message())
}
