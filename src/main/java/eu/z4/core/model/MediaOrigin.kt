/*
 * Two locations for a medium: bundled package resources or a library.
 */
package eu.z4.core.model

/** Where a medium lives. */
enum class MediaOrigin {
    PACKAGE_RESOURCE,
    LIBRARY,
}
