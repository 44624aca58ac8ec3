package example.z4

import eu.z4.core.model.Param

/**
 * One activity's in-progress entry. [values] holds the entered text per parameter.
 */
data class ActivityDraft(
    val activityId: String,
    val values: Map<Param, String>,
)
