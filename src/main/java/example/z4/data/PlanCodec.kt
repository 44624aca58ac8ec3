/*
 * Converts a SessionPlan to and from JSON text whose root holds `schemaVersion` and `plan`. On
 * export, encode stamps the lowest schema that fits via schemaOf, builds the body with planObject
 * and caps the UTF-8 size. On import, decode checks the size, parses the text, reads the stamp and
 * passes the body to readPlanObject, which rejects any phase carrying fields above that stamp.
 * Optional fields are written only when non-null and read only when present, so null survives a
 * round trip as an absent key.
 */
package example.z4.data

import eu.z4.core.model.ActivityRef
import eu.z4.core.model.CompletionMode
import eu.z4.core.model.MediaOrigin
import eu.z4.core.model.PhaseSpec
import eu.z4.core.model.PhaseType
import eu.z4.core.model.Pillar
import eu.z4.core.model.PlanSource
import eu.z4.core.model.RecordingPin
import eu.z4.core.model.SessionPlan
import eu.z4.core.model.Z4Module

import java.util.Collections

import org.json.JSONArray
import org.json.JSONObject

/**
 * `SessionPlan` ↔ the versioned portable interchange form.
 *
 * Schema 1: scheduler phases + pillar · 2: + catalogue module ids, instruction/recording refs,
 * target distance, plan source · 3: + recording pins. The lowest schema a plan's field surface
 * requires is stamped on export. Validation on read is strict.
 */
object PlanCodec {
    /**
     * readPlanObject accepts schemas 1 through this value, and schemaOf never stamps higher, so
     * every exported document can be read back.
     */
    const val CURRENT_SCHEMA = 3
    /**
     * These keys match the catalogue keys planObject writes; any one of them on a phase makes a
     * schema-1 document fail.
     */
    private val v2PhaseFields = listOf(
        "moduleId", "activity", "step", "recordingId", "targetDistanceM",
    )
    /**
     * A phase holding this key is rejected under schema 1 or 2.
     */
    private val v3PhaseFields = listOf("recording")

    /**
     * The lowest schema that can carry everything [plan] uses; the stamp rises only with content
     * that needs it.
     */
    fun schemaOf(plan: SessionPlan): Int =
        if (plan.pinsRecordings) 3 else if (plan.usesCatalogueFields) 2 else 1

    /**
     * Writes only the plan body; encode wraps it with the schema stamp. The id, title, revision
     * and each phase's id, type, completion and label are always written, and the reader requires
     * them.
     */
    fun planObject(plan: SessionPlan): JSONObject = JSONObject().apply {
        put("id", plan.id)
        put("title", plan.title)
        put("revision", plan.revision)
        // A plan without a pillar is exported without the key.
        plan.pillar?.let { put("pillar", it.name) }
        // The source is nested as an id plus revision object, which readPlanObject reads back as a
        // PlanSource.
        plan.source?.let {
            put("source", JSONObject().put("id", it.id).put("revision", it.revision))
        }
        put("phases", JSONArray().apply {
            plan.phases.forEach { p ->
                put(
                    JSONObject().apply {
                        put("id", p.id)
                        put("type", p.type.name)
                        put("completion", p.completion.name)
                        put("label", p.label)
                        // durationMs is read back as a 64-bit value, while the other integer phase
                        // fields must fit in 32 bits.
                        p.durationMs?.let { put("durationMs", it) }
                        p.targetReps?.let { put("targetReps", it) }
                        // The exercise-catalogue fields: the module id, the instruction as
                        // `id`+`revision`, the step, the recording id and the target distance.
                        p.module?.let { put("moduleId", it.id) }
                        // The activity is nested as an id plus revision object, which
                        // readPlanObject rebuilds as an ActivityRef.
                        p.activity?.let {
                            put("activity", JSONObject().put("id", it.id).put("revision", it.revision))
                        }
                        p.step?.let { put("step", it) }
                        p.recordingId?.let { put("recordingId", it) }
                        p.targetDistanceM?.let { put("targetDistanceM", it) }
                        // The recording pin.
                        p.recording?.let { r ->
                            put(
                                "recording",
                                JSONObject().apply {
                                    put("origin", r.origin.name)
                                    put("id", r.id)
                                    put("sha256", r.sha256)
                                    r.packageId?.let { put("packageId", it) }
                                    r.packageVersion?.let { put("packageVersion", it) }
                                    // bundled is written only when true, and readPin treats an
                                    // absent key as false, so both cases read back the same.
                                    if (r.bundled) put("bundled", true)
                                    r.revision?.let { put("revision", it) }
                                },
                            )
                        }
                    },
                )
            }
        })
    }

    // Integer fields go through an integer-typed read: the value must be an Int or Long, so a
    // fractional `3.7` is malformed, never a rounded `3`.
    private fun JSONObject.needsJsonInt(field: String): Long {
        // JSONObject.get throws if the key is missing, so this helper also makes the field
        // mandatory.
        val v = get(field)
        // A string "3", a double 3.7 or any other non-integer value fails here.
        require(v is Int || v is Long)
        return (v as Number).toLong()
    }

    /**
     * Narrowing is checked, not wrapped: 3000000000 passes as a Long but fails the range check
     * instead of turning into a negative Int.
     */
    private fun JSONObject.needsJsonInt32(field: String): Int =
        needsJsonInt(field).also { require(it in Int.MIN_VALUE..Int.MAX_VALUE) }.toInt()

    /** The closed pin key set; an unknown field is rejected. */
    private val pinFields = setOf(
        "origin", "id", "sha256", "packageId", "packageVersion", "bundled", "revision",
    )

    /**
     * Unknown keys are checked before any field is read, so a misspelled key fails even when all
     * required fields are present.
     */
    private fun JSONObject.readPin(): RecordingPin {
        keys().forEach { k -> require(k in pinFields) { "Unknown recording field " + k } }
        return RecordingPin(
            origin = MediaOrigin.valueOf(getString("origin")),
            id = getString("id"),
            sha256 = getString("sha256"),
            packageId = if (has("packageId")) getString("packageId") else null,
            packageVersion = if (has("packageVersion")) needsJsonInt32("packageVersion") else null,
            bundled = has("bundled") && getBoolean("bundled"),
            revision = if (has("revision")) needsJsonInt32("revision") else null,
        )
    }

    /**
     * @param schema the schema the plan document is read under; content beyond it (e.g.
     *   catalogue fields under schema 1) is rejected at read, never silently degraded.
     */
    fun readPlanObject(plan: JSONObject, schema: Int = 1): SessionPlan {
        // An unsupported stamp is rejected before any plan field is touched.
        require(schema in 1..CURRENT_SCHEMA) { "Unsupported plan schema $schema" }
        val phases = plan.getJSONArray("phases")
        // An empty phase list fails, and so does one with more than 500 phases.
        require(phases.length() in 1..500)
        // Schema 1 plans always have a pillar; a missing one is broken.
        require(schema >= 2 || plan.has("pillar")) { "Schema 1 plans always have a pillar" }
        return SessionPlan(
            id = plan.getString("id"),
            title = plan.getString("title"),
            revision = plan.needsJsonInt32("revision"),
            pillar = if (plan.has("pillar")) Pillar.valueOf(plan.getString("pillar")) else null,
            phases = Collections.unmodifiableList((0 until phases.length()).map { i ->
                val o = phases.getJSONObject(i)
                // A newer-schema field on an older-schema phase is rejected, not silently dropped.
                if (schema == 1) {
                    // Checked per phase, so one catalogue key on any phase rejects the whole
                    // document.
                    require(v2PhaseFields.none(o::has)) { "Schema 1 phase with schema 2 fields" }
                }
                if (schema < 3) {
                    // This covers schemas 1 and 2.
                    require(v3PhaseFields.none(o::has)) { "Schema $schema phase with schema 3 fields" }
                }
                // Enum fields use valueOf, so an unknown type or completion name fails the read.
                PhaseSpec(
                    id = o.getString("id"),
                    type = PhaseType.valueOf(o.getString("type")),
                    completion = CompletionMode.valueOf(o.getString("completion")),
                    durationMs = if (o.has("durationMs")) o.needsJsonInt("durationMs") else null,
                    label = o.getString("label"),
                    targetReps = if (o.has("targetReps")) o.needsJsonInt32("targetReps") else null,
                    module = if (o.has("moduleId")) Z4Module.assignable(o.needsJsonInt32("moduleId")) else null,
                    activity = if (o.has("activity")) {
                        // The nested object requires both id and a 32-bit revision.
                        val a = o.getJSONObject("activity")
                        ActivityRef(a.getString("id"), a.needsJsonInt32("revision"))
                    } else null,
                    step = if (o.has("step")) o.getString("step") else null,
                    recordingId = if (o.has("recordingId")) o.getString("recordingId") else null,
                    targetDistanceM = if (o.has("targetDistanceM")) o.needsJsonInt32("targetDistanceM") else null,
                    recording = if (o.has("recording")) o.getJSONObject("recording").readPin() else null,
                )
            }),
            source = if (plan.has("source")) {
                // The source object requires both id and a 32-bit revision.
                val s = plan.getJSONObject("source")
                PlanSource(s.getString("id"), s.needsJsonInt32("revision"))
            } else null,
        ).also {
            // A schema-1 document can never carry catalogue constructs.
            require(!(schema == 1 && it.usesCatalogueFields)) {
                "Schema 1 plan with catalogue phase types"
            }
        }
    }

    /**
     * The stamp comes from the plan's content, so a plan with no catalogue or pin fields still
     * exports as schema 1.
     */
    fun encode(plan: SessionPlan): String {
        val text = JSONObject()
            .put("schemaVersion", schemaOf(plan))
            .put("plan", planObject(plan))
            .toString()
        // The limit counts UTF-8 bytes, not characters, so a title made of two-byte characters
        // uses the budget twice as fast.
        require(text.toByteArray(Charsets.UTF_8).size <= 512000)
        return text
    }

    /** Strict: the UTF-8 size bound is checked before parsing. */
    fun decode(raw: String): SessionPlan {
        // Checking before parsing means oversized input is never handed to the JSON parser.
        require(raw.toByteArray(Charsets.UTF_8).size <= 512000)
        val root = JSONObject(raw)
        // The stamp goes through the integer reader, so a fractional or string schemaVersion
        // fails, and a missing one fails too.
        return readPlanObject(root.getJSONObject("plan"), root.needsJsonInt32("schemaVersion"))
    }
}
