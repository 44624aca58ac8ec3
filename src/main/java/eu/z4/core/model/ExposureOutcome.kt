/*
 * Lists the ways an exposure session can end.
 */
package eu.z4.core.model

/**
 * How an exposure session ended.
 */
enum class ExposureOutcome {
    LOGGED,
    COMPLETED,
    STOPPED,
    INTERRUPTED,
}
