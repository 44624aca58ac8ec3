/*
 * Turns routine definitions into JSON text and reads them back under strict checks. Encoding uses
 * schema version 2 only when some step references a library recording, and 1 otherwise. Each step
 * stores its key, activity, parameter values and an optional recording reference. Decoding rejects
 * unknown versions and unexpected keys at every level. It also rejects a recording under schema 1
 * and a schema 2 document without any recording, so only output shaped like encode's is accepted.
 */
package example.z4.data

import eu.z4.core.model.LibraryRecordingRef
import eu.z4.core.model.Param
import eu.z4.core.model.RoutineDefinition
import eu.z4.core.model.RoutineStep

import org.json.JSONArray
import org.json.JSONObject

internal object RoutineCodec {
    fun encode(value: RoutineDefinition): String {
        // Example: three plain steps give schemaVersion 1, and making any one of them a library
        // recording raises it to 2.
        val schema = if (value.steps.any(RoutineStep::isLibraryRecording)) 2 else 1
        return JSONObject().put("schemaVersion", schema).put("id", value.id).put("revision", value.revision)
            .put("title", value.title).put("steps", JSONArray().also { steps ->
                value.steps.forEach { step ->
                    val values = JSONObject()
                    // Values are written in sorted key order under each key's name, which decode
                    // maps back with Param.valueOf, so an unknown name fails decoding.
                    step.values.toSortedMap().forEach { (key, amount) -> values.put(key.name, amount) }
                    steps.put(JSONObject().put("key", step.key).put("activityId", step.activityId).put("values", values)
                        .apply { step.recording?.let { ref -> put("recording", JSONObject()
                            .put("id", ref.id).put("revision", ref.revision).put("sha256", ref.sha256).put("title", ref.title)) } })
                }
            }).toString()
    }

    fun decode(raw: String): RoutineDefinition {
        val json = JSONObject(raw)
        val schema = json.getInt("schemaVersion")
        require(schema in 1..2) { "Unsupported routine schema" }
        // Any extra top-level key makes decoding throw IllegalArgumentException, and a missing
        // required key fails in the getString, getInt or getJSONArray call that reads it.
        require(json.keys().asSequence().all { it in setOf("schemaVersion", "id", "revision", "title", "steps") })
        val steps = json.getJSONArray("steps")
        return RoutineDefinition(json.getString("id"), json.getInt("revision"), json.getString("title"),
            (0 until steps.length()).map { index ->
                val step = steps.getJSONObject(index)
                require(step.keys().asSequence().all { it in setOf("key", "activityId", "values", "recording") })
                val values = step.getJSONObject("values")
                // The recording is read only when the step has that key, and a step without it
                // decodes with a null reference.
                val ref = step.takeIf { it.has("recording") }?.let { value ->
                    require(schema >= 2) { "Schema 1 routine with a library recording" }
                    val recording = value.getJSONObject("recording")
                    require(recording.keys().asSequence().all { it in setOf("id", "revision", "sha256", "title") })
                    LibraryRecordingRef(recording.getString("id"), recording.getInt("revision"),
                        recording.getString("sha256"), recording.getString("title"))
                }
                RoutineStep(step.getString("key"), step.getString("activityId"),
                    values.keys().asSequence().associate { Param.valueOf(it) to values.getInt(it) },
                    ref)
            }).also { definition ->
                require(schema == 1 || definition.steps.any(RoutineStep::isLibraryRecording)) {
                    "Schema 2 routine without a library recording"
                }
            }
    }
}
