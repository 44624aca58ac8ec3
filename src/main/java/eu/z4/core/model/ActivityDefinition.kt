/*
 * Describes one authored activity with its parameter specs and steps; ActivityConfig.resolve looks
 * parameters up through spec.
 */
package eu.z4.core.model

/** One activity; [ref] pairs its [id] with its exact [revision]. */
data class ActivityDefinition(
    val id: String,
    val revision: Int,
    val module: Z4Module,
    val execution: ExecutionType,
    val title: Localized,
    val description: Localized? = null,
    val instructions: List<Localized> = emptyList(),
    val illustration: String? = null,
    val demonstration: String? = null,
    val recordingId: String? = null,
    val parameters: List<ParamSpec> = emptyList(),
    val steps: List<SequenceStep> = emptyList(),
    val journal: Localized? = null,
    val provenance: Provenance,
    val safety: List<Localized> = emptyList(),
) {
    /**
     * A new ref is built from id and revision on each read.
     */
    val ref get() = ActivityRef(id, revision)
    /**
     * Returns null when this activity does not configure the parameter, which resolve treats as an
     * error.
     */
    fun spec(param: Param) = parameters.firstOrNull { it.param == param }
}
