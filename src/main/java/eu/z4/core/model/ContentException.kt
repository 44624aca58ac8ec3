/*
 * Subclasses IllegalArgumentException, so handlers for that type also catch content errors.
 */
package eu.z4.core.model

class ContentException(message: String) : IllegalArgumentException(message)
