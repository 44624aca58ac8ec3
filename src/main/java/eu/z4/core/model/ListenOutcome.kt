/*
 * Three ways a listen can end: completed, stopped or interrupted.
 */
package eu.z4.core.model

enum class ListenOutcome { COMPLETED, STOPPED, INTERRUPTED }
