package eu.z4.core.model

/**
 * How a [PhaseRecord] ended. [COMPLETED] is the default: the phase ran to
 * its end. [SKIPPED] is a phase that was passed over.
 */
enum class PhaseOutcome { COMPLETED, SKIPPED }
