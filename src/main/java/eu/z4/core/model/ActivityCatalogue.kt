/*
 * Builds an immutable catalogue and fails construction if any activity breaks ActivityRules or two
 * activities share an identity; lookups scan the list in order.
 */
package eu.z4.core.model

import java.util.Collections

/** A catalogue validated as a whole: identities are unique and every activity passes [ActivityRules]. */
class ActivityCatalogue(activities: List<ActivityDefinition>, resources: Set<String>) {

    val activities: List<ActivityDefinition> = Collections.unmodifiableList(ArrayList(activities))

    init {
        activities.forEach { ActivityRules.validate(it, resources) }
        val ids = activities.map { it.id }
        // Duplicate detection runs only after every activity has passed its own rules; for
        // example, ids a, b, a fail here and the message names [a].
        check(ids.distinct().size == ids.size) {
            "Duplicate activity identity ${ids.groupBy { it }.filter { it.value.size > 1 }.keys}"
        }
    }

    /**
     * Because identities are unique, at most one activity can match, and an unknown id gives null.
     */
    operator fun get(id: String): ActivityDefinition? = activities.firstOrNull { it.id == id }

    fun inModule(module: Z4Module) = activities.filter { it.module == module }
}
