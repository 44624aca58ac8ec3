/*
 * Lists the results a prompt can end with, as PromptEvent records them.
 */
package eu.z4.core.model

enum class PromptOutcome {
    DELIVERED, SNOOZED, SKIPPED,

    OPENED, DISMISSED,

    DROPPED_LATE,

    DROPPED_SESSION,

    DROPPED_PERMISSION,

    DROPPED_POLICY,
}
