/*
 * A fixed set of three completion modes; exhaustive when expressions must cover each.
 */
package eu.z4.core.model

enum class CompletionMode { TIMED, USER, MEDIA_END }
