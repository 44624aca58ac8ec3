/*
 * A closed set of prompt subjects; each variant checks its id or module when it is built, so any
 * target that exists has passed that check.
 */
package eu.z4.core.model

/** What a prompt is about. */
sealed interface PromptTarget {
    /** A prompt about a routine. */
    data class Routine(val routineId: String) : PromptTarget {
        init {
            require(ContentIds.valid(routineId))
        }
    }

    /** A prompt about an activity. */
    data class Activity(val activityId: String) : PromptTarget {
        init {
            require(ContentIds.valid(activityId))
        }
    }

    /** A general nudge to open a module. */
    data class Module(val module: Z4Module) : PromptTarget {
        /**
         * A module whose assignable flag is false is rejected with "Reserved module".
         */
        init {
            require(module.assignable) { "Reserved module" }
        }
    }
}
