package eu.z4.core.session

import eu.z4.core.model.SessionSnapshot

/**
 * The result of applying one command to the engine: whether it was [accepted],
 * the resulting [snapshot], and an optional [reason].
 */
data class Transition(
    val accepted: Boolean,
    val snapshot: SessionSnapshot,
    val reason: String? = null,
)
