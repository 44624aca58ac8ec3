/*
 * Four statuses, of which only REVIEWED and RELEASED count as owner approved.
 */
package eu.z4.core.model

enum class ContentStatus {
    DEVELOPMENT,
    DRAFT,
    REVIEWED,
    RELEASED,
    ;

    val ownerApproved: Boolean get() = this == REVIEWED || this == RELEASED
}
