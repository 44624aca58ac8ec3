/*
 * Checks one activity definition against fixed rules and throws ContentException, through
 * check, at the first rule it breaks. Two tables keyed by execution type list the required and
 * optional parameters. A per-module table lists which execution types a module accepts. validate
 * runs the checks in this order: identity, module, parameter, structure and resource. Its last
 * check counts phases, through ActivityPhases, for the configuration with every parameter at its
 * maximum, and caps that count.
 */
package eu.z4.core.model

object ActivityRules {

    /**
     * Each required parameter must also carry a default. getValue in validate throws if an
     * execution type is missing, so every type needs an entry in both maps.
     */
    private val required = mapOf(
        ExecutionType.REPETITIONS to setOf(Param.REPS, Param.SETS, Param.REST_S),
        ExecutionType.TIMED to setOf(Param.DURATION_S),
        ExecutionType.USER_TIMED to emptySet(),
        ExecutionType.POSE to setOf(Param.DURATION_S),
        ExecutionType.BREATHING to setOf(Param.INHALE_S, Param.EXHALE_S, Param.CYCLES),
        ExecutionType.SEQUENCE to setOf(Param.ROUNDS),
        ExecutionType.AUDIO to emptySet(),
        ExecutionType.CHECK_IN to emptySet(),
    )

    /**
     * Parameters a type may declare beyond the required ones; validate rejects any name found in
     * neither set.
     */
    private val optional = mapOf(
        ExecutionType.REPETITIONS to emptySet(),
        ExecutionType.TIMED to setOf(Param.SETS, Param.REST_S, Param.DISTANCE_M),
        ExecutionType.USER_TIMED to setOf(Param.DISTANCE_M),
        ExecutionType.POSE to setOf(Param.SETS, Param.REST_S),
        ExecutionType.BREATHING to setOf(Param.HOLD_IN_S, Param.HOLD_OUT_S),
        ExecutionType.SEQUENCE to emptySet(),
        ExecutionType.AUDIO to emptySet(),
        ExecutionType.CHECK_IN to emptySet(),
    )

    /**
     * Expression-bodied when with no else, so every module must be listed for this to compile; the
     * reserved modules accept no execution type.
     */
    private fun allowed(module: Z4Module): Set<ExecutionType> = when (module) {
        Z4Module.BREATHING, Z4Module.FIRE_BREATHING ->
            setOf(ExecutionType.BREATHING, ExecutionType.CHECK_IN)
        Z4Module.MENTALIZATION ->
            setOf(ExecutionType.AUDIO, ExecutionType.USER_TIMED, ExecutionType.TIMED, ExecutionType.CHECK_IN)
        Z4Module.ENERGY_EXERCISES, Z4Module.MORNING_STRETCHING, Z4Module.POSES ->
            setOf(ExecutionType.SEQUENCE, ExecutionType.TIMED, ExecutionType.POSE, ExecutionType.REPETITIONS, ExecutionType.CHECK_IN)
        Z4Module.CARDIO_EXERCISE ->
            setOf(ExecutionType.REPETITIONS, ExecutionType.TIMED, ExecutionType.USER_TIMED, ExecutionType.CHECK_IN)
        Z4Module.COLD_EXPOSURE ->
            setOf(ExecutionType.USER_TIMED, ExecutionType.CHECK_IN)
        Z4Module.SLEEP, Z4Module.WATER_DRINKING, Z4Module.FOOD, Z4Module.JUICING, Z4Module.FASTING ->
            setOf(ExecutionType.CHECK_IN)
        Z4Module.RESERVED_4, Z4Module.RESERVED_8, Z4Module.RESERVED_16 -> emptySet()
    }

    /**
     * Returns normally only if every rule holds; resources is the set of resource ids that
     * illustration, demonstration and recording references must appear in.
     */
    fun validate(activity: ActivityDefinition, resources: Set<String>) {
        val where = "Activity ${activity.id}"
        check(ContentIds.valid(activity.id)) { "$where: invalid id" }
        check(activity.revision > 0) { "$where: revision must be positive" }
        check(activity.module.assignable) { "$where: module ${activity.module.id} is reserved" }
        check(activity.execution in allowed(activity.module)) {
            "$where: ${activity.execution} is not supported in module ${activity.module.id}"
        }
        check(!activity.id.startsWith("z4.")) { "$where: activity ids starting with z4. are reserved" }
        // An implication: only FIRE_BREATHING activities need owner-approved provenance.
        check(activity.module != Z4Module.FIRE_BREATHING || activity.provenance.status.ownerApproved) {
            "$where: Fire breathing requires reviewed content"
        }
        val names = activity.parameters.map { it.param }
        // Duplicates are checked on the list, because the later toSet calls would silently merge
        // them.
        check(names.distinct().size == names.size) { "$where: duplicate parameter" }
        val need = required.getValue(activity.execution)
        val may = optional.getValue(activity.execution)
        // The message reports the missing names as a set difference; for example, REPETITIONS
        // declaring only REPS reports SETS and REST_S.
        check(names.toSet().containsAll(need)) {
            "$where: ${activity.execution} needs ${need - names.toSet()}"
        }
        check(names.all { it in need || it in may }) {
            "$where: unsupported parameter ${names.filter { it !in need && it !in may }}"
        }
        // Fails both when spec returns null and when the spec has no default.
        check(need.all { activity.spec(it)?.default != null }) { "$where: a required parameter has no default" }
        // Compares two booleans, so SEQUENCE must have steps and every other type must have none.
        check((activity.execution == ExecutionType.SEQUENCE) == activity.steps.isNotEmpty()) {
            "$where: sequence steps belong to SEQUENCE only"
        }
        check(activity.steps.map { it.id }.distinct().size == activity.steps.size) { "$where: duplicate sequence step" }
        // Same two-way rule: a recording is present exactly when the type is AUDIO.
        check((activity.execution == ExecutionType.AUDIO) == (activity.recordingId != null)) {
            "$where: AUDIO, and only AUDIO, needs a recording"
        }
        check(activity.execution != ExecutionType.CHECK_IN || activity.journal != null) {
            "$where: CHECK_IN needs a journal prompt"
        }
        // Null references are skipped; each present one must be a well-formed content id and be
        // listed in resources.
        listOfNotNull(activity.illustration, activity.demonstration, activity.recordingId).forEach { ref ->
            check(ContentIds.valid(ref)) { "$where: invalid resource id $ref" }
            check(ref in resources) { "$where: missing required resource $ref" }
        }
        check(activity.instructions.size <= 50 && activity.safety.size <= 20) { "$where: too many instructions" }
        // Every parameter at its maximum gives the longest possible run.
        val largest = ActivityConfig(activity.parameters.associate { it.param to it.max })
        // The limit is inclusive, so exactly 500 steps passes.
        check(ActivityPhases.count(activity, largest) <= SessionLimits.MAX_PHASES) { "$where: largest configuration exceeds 500 steps" }
    }
}
