package eu.z4.core.model

/** Session lifecycle. */
enum class SessionStatus { READY, RUNNING, PAUSED, INTERRUPTED, COMPLETED, STOPPED }
