/*
 * Holds a session plan that validates itself when constructed and derives values from its optional
 * pillar and its phases: the bound element, whether catalogue fields are used, and whether
 * recordings are pinned. A failing rule throws IllegalArgumentException, so every existing
 * instance already meets the phase-count, unique-id and pillar-or-module rules.
 */
package eu.z4.core.model

/**
 * The work the runner walks: an ordered list of phases with unique ids.
 *
 * Classic plans carry a [pillar] whose legacy element binds the session. Plans without a pillar
 * must reference a module and activity on every phase, and their element is derived from the
 * phases' modules.
 */
data class SessionPlan(
    val id: String,
    val title: String,
    val revision: Int,
    val pillar: Pillar?,
    val phases: List<PhaseSpec>,
    /** The catalogue entry this plan came from; null for classic plans. */
    val source: PlanSource? = null
) {
    init {
        // Revision must be at least 1, and a blank id or title fails, including one made only of
        // whitespace.
        require(id.isNotBlank() && title.isNotBlank() && revision > 0)
        // Duplicate ids are caught by counting distinct ids: phases with ids "a", "a", "b" give 2
        // distinct against 3 phases, so the check fails.
        require(phases.size in 1..SessionLimits.MAX_PHASES &&
            phases.map { it.id }.distinct().size == phases.size)
        // Without a pillar, the element can only come from the phases' modules, so every phase
        // needs both a module and an activity.
        require(pillar != null || phases.all { it.module != null && it.activity != null }) {
            "A plan without a legacy pillar needs a module and activity on every phase"
        }
    }

    /**
     * The element bound to this session: the legacy [pillar]'s element, or the single distinct
     * element of the phases' modules. Null when neither yields exactly one element.
     */
    val element: Element?
        get() = pillar?.legacyElement
            ?: phases.mapNotNull { it.module?.element }.distinct().singleOrNull()

    /**
     * Whether the plan depends on catalogue fields: it has no pillar, or some phase has a
     * module, activity, step, recording id or distance target, or uses one of the phase types
     * added in plan version 2.
     */
    val usesCatalogueFields: Boolean
        get() = pillar == null || phases.any {
            // One field on one phase is enough: a pillar plan whose only extra is a POSE phase or
            // a distance target still counts as using catalogue fields.
            it.module != null || it.activity != null || it.step != null ||
                it.recordingId != null ||
                it.targetDistanceM != null || it.type in PHASE_TYPES_ADDED_IN_PLAN_V2
        }

    /** Whether any phase pins a specific recording. */
    val pinsRecordings: Boolean get() = phases.any { it.recording != null }
}
