/*
 * Holds a routine and enforces its limits when it is built: a valid id, a positive revision, a
 * title of at most 80 trimmed characters, and 1 to 50 steps with unique keys.
 */
package eu.z4.core.model

/** A revisioned ordered sequence of activities. */
data class RoutineDefinition(
    val id: String,
    val revision: Int,
    val title: String,
    val steps: List<RoutineStep>,
) {
    init {
        require(ContentIds.valid(id) && revision > 0)
        // The length counts the trimmed title, so spaces around it are not counted.
        require(title.isNotBlank() && title.trim().length <= MAX_TITLE) {
            "Routine name must be 1–$MAX_TITLE characters"
        }
        require(steps.size in 1..MAX_STEPS) { "A routine has 1–$MAX_STEPS activities" }
        require(steps.map(RoutineStep::key).distinct().size == steps.size) {
            "Duplicate routine step"
        }
    }

    /**
     * Elements unlocked by the routine. Catalogue-derived — a library
     * recording always belongs to Mentalisation.
     */
    fun elements(catalogue: ActivityCatalogue): List<Element> = steps
        .mapNotNull { step ->
            if (step.isLibraryRecording) Z4Module.MENTALIZATION.element
            else catalogue[step.activityId]?.module?.element
        }
        .distinct()

    companion object {
        const val MAX_STEPS = 50
        const val MAX_TITLE = 80
    }
}
