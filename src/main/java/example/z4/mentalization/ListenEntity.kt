/*
 * Holds one listening session as plain fields, storing kind and outcome as enum name strings that
 * the getters below resolve on every read.
 */
package example.z4.mentalization

import eu.z4.core.model.ListenKind
import eu.z4.core.model.ListenOutcome

/**
 * One listening session. [kind] and [outcome] store enum names, resolved by
 * [listenKind] and [listenOutcome]. [endedAtMs] and [outcome] stay null until set.
 */
data class ListenEntity(
    val id: String,
    val kind: String,             // ListenKind name
    val recordingId: String?,
    val revision: Int?,
    val title: String,
    val startedAtMs: Long,
    val endedAtMs: Long? = null,
    val listenedMs: Long = 0L,
    val plannedMs: Long,
    val outcome: String? = null,   // ListenOutcome name
) {
    /**
     * valueOf needs an exact constant name, so an unknown or differently cased kind throws
     * IllegalArgumentException here.
     */
    val listenKind: ListenKind get() = ListenKind.valueOf(kind)
    /**
     * A null outcome yields null instead of throwing.
     */
    val listenOutcome: ListenOutcome? get() = outcome?.let { ListenOutcome.valueOf(it) }
}
