/*
 * Resolves entered parameter values against an activity's specs, rejecting entries that are not
 * configurable or out of range, then fills in defaults.
 */
package eu.z4.core.model

/** A resolved configuration: entered values checked against their bounds, defaults applied. */
data class ActivityConfig(val values: Map<Param, Int>) {

    operator fun get(param: Param): Int? = values[param]

    companion object {
        /** Validates an entered configuration against an activity and fills in its defaults. */
        fun resolve(activity: ActivityDefinition, entered: Map<Param, Int>): ActivityConfig {
            for ((param, value) in entered) {
                val spec = activity.spec(param) ?: throw ContentException("${activity.id}: ${param.name} is not configurable")
                // Bounds are inclusive: with min 1 and max 10, entering 10 passes and 11 throws
                // ContentException.
                check(value in spec.min..spec.max) { "${activity.id}: ${param.name} must be ${spec.min}–${spec.max}" }
            }
            // The map is built from the specs, so a parameter that was neither entered nor given a
            // default is left out, and get returns null for it.
            return ActivityConfig(activity.parameters.mapNotNull { spec -> (entered[spec.param] ?: spec.default)?.let { spec.param to it } }.toMap())
        }
    }
}
