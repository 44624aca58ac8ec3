/*
 * Turns a session checkpoint into a versioned JSON string and back, embedding the plan through
 * PlanCodec. encode derives the checkpoint schema from the plan schema and from whether any
 * listened time exists. decode maps that schema back to the plan schema it reads with, so both
 * mappings must change together. Decoding bounds sizes and counts and rejects fields that a schema
 * cannot carry. It then hands the result to SessionEngine.recover, and any failure surfaces as an
 * exception.
 */
package example.z4.data

import eu.z4.core.model.CompletionMode
import eu.z4.core.model.InterruptedAttempt
import eu.z4.core.model.PhaseOutcome
import eu.z4.core.model.PhaseRecord
import eu.z4.core.model.SessionCheckpoint
import eu.z4.core.model.SessionStatus
import eu.z4.core.session.SessionEngine
import org.json.JSONArray
import org.json.JSONObject

object CheckpointCodec {
    fun encode(value: SessionCheckpoint): String {
        val json = JSONObject()
        // Listened time on the current phase, on any completed record or on any interrupted
        // attempt forces the listened-capable encoding.
        val retainsListened = value.phaseListenedMs != null ||
            value.completedPhases.any { it.listenedMs != null } ||
            value.interruptedAttempts.any { it.listenedMs != null }
        // Only a plan that PlanCodec reports as schema 3 may carry listened time; otherwise
        // encoding throws before anything is written.
        require(!retainsListened || PlanCodec.schemaOf(value.plan) == 3) {
            "Listened time belongs to pinned AUDIO phases"
        }
        // Checkpoint schema follows the plan schema; listened time always needs schema 5
        json.put("schemaVersion", when {
            // This mapping round-trips with decode. Plan schema 3 writes 5 with listened time and
            // 4 without, and both read back as 3. Plan schema 2 writes 3, which reads back as 2.
            // Any other plan schema writes 2, which reads back as 1. Schema 1 is never written.
            retainsListened -> 5
            else -> when (PlanCodec.schemaOf(value.plan)) {
                2 -> 3
                3 -> 4
                else -> 2
            }
        })
        json.put("sessionId", value.sessionId)
        json.put("status", value.status.name)
        json.put("phaseIndex", value.phaseIndex)
        json.put("revision", value.revision)
        json.put("phaseElapsedMs", value.phaseElapsedMs)
        // Absent counts are omitted rather than written as null, and decode reads absence as null.
        value.phaseActualReps?.let { json.put("phaseActualReps", it) }
        value.phaseListenedMs?.let { json.put("phaseListenedMs", it) }
        json.put("plan", PlanCodec.planObject(value.plan))
        // Record order is kept, and decode rebuilds the lists by index.
        json.put("completed", JSONArray().also { array ->
            for (record in value.completedPhases) {
                val recordJson = JSONObject()
                recordJson.put("id", record.phaseId)
                recordJson.put("elapsedMs", record.elapsedMs)
                recordJson.put("completion", record.completion.name)
                recordJson.put("outcome", record.outcome.name)
                record.actualReps?.let { recordJson.put("actualReps", it) }
                record.listenedMs?.let { recordJson.put("listenedMs", it) }
                array.put(recordJson)
            }
        })
        json.put("attempts", JSONArray().also { array ->
            for (attempt in value.interruptedAttempts) {
                val attemptJson = JSONObject()
                attemptJson.put("id", attempt.phaseId)
                attemptJson.put("elapsedMs", attempt.elapsedMs)
                attemptJson.put("reason", attempt.reason)
                attempt.actualReps?.let { attemptJson.put("actualReps", it) }
                attempt.listenedMs?.let { attemptJson.put("listenedMs", it) }
                array.put(attemptJson)
            }
        })
        return json.toString()
    }

    fun decode(raw: String): SessionCheckpoint {
        // The 2,000,000-character cap is checked before parsing, so oversized input never builds a
        // JSON tree.
        require(raw.length <= 2_000_000) { "Checkpoint exceeds supported size" }
        val json = JSONObject(raw)
        val schema = json.getInt("schemaVersion")
        require(schema in 1..5) { "Unsupported checkpoint schema" }
        val plan = json.getJSONObject("plan")
        val phases = plan.getJSONArray("phases")
        // A plan needs 1 to 500 phases, and completed records are capped at 500 and attempts at
        // 10,000.
        require(phases.length() in 1..500)
        val completed = json.getJSONArray("completed")
        val attempts = json.getJSONArray("attempts")
        require(completed.length() <= 500 && attempts.length() <= 10_000)
        // A schema 1 document containing reps, outcomes or a plan source is rejected as a whole
        // instead of having them ignored.
        if (schema == 1) {
            require(
                !json.has("phaseActualReps") && !plan.has("source") &&
                    (0 until completed.length()).all { !completed.getJSONObject(it).has("outcome") && !completed.getJSONObject(it).has("actualReps") } &&
                    (0 until attempts.length()).all { !attempts.getJSONObject(it).has("actualReps") }
            )
        }

        // A present value must be an integral JSON number within 0..1,000,000, so 3.5 or -1 fails.
        fun decodeReps(value: JSONObject, field: String): Int? {
            if (!value.has(field)) return null
            val raw = value.get(field)
            require(raw is Int || raw is Long)
            val number = (raw as Number).toLong()
            require(number in 0..1_000_000)
            return number.toInt()
        }
        // listenedMs is legal only under schema 5, so a schema 4 document carrying one fails even
        // when the value is non-negative.
        fun decodeListened(value: JSONObject, field: String): Long? {
            if (!value.has(field)) return null
            require(schema == 5) { "listenedMs requires checkpoint schema 5" }
            val raw = value.get(field)
            require(raw is Int || raw is Long)
            val number = (raw as Number).toLong()
            require(number >= 0)
            return number
        }

        val result = SessionCheckpoint(
            sessionId = json.getString("sessionId"),
            plan = PlanCodec.readPlanObject(
                plan = plan,
                schema = when (schema) {
                    // This is the inverse of encode's mapping: checkpoint schemas 5 and 4 read
                    // plan schema 3, 3 reads 2, and 1 or 2 read 1.
                    5, 4 -> 3
                    3 -> 2
                    else -> 1
                },
            ),
            status = SessionStatus.valueOf(json.getString("status")),
            phaseIndex = json.getInt("phaseIndex"),
            revision = json.getLong("revision"),
            phaseElapsedMs = json.getLong("phaseElapsedMs"),
            completedPhases = List(completed.length()) { index ->
                val value = completed.getJSONObject(index)
                // From schema 2 on, a missing or unknown outcome throws, while schema 1 records
                // become COMPLETED with no reps.
                PhaseRecord(
                    phaseId = value.getString("id"),
                    elapsedMs = value.getLong("elapsedMs"),
                    completion = CompletionMode.valueOf(value.getString("completion")),
                    outcome = if (schema == 1) PhaseOutcome.COMPLETED
                        else PhaseOutcome.valueOf(value.getString("outcome")),
                    actualReps = if (schema == 1) null else decodeReps(value, "actualReps"),
                    listenedMs = decodeListened(value, "listenedMs"),
                )
            },
            interruptedAttempts = List(attempts.length()) { index ->
                val value = attempts.getJSONObject(index)
                InterruptedAttempt(
                    phaseId = value.getString("id"),
                    elapsedMs = value.getLong("elapsedMs"),
                    reason = value.getString("reason"),
                    actualReps = if (schema == 1) null else decodeReps(value, "actualReps"),
                    listenedMs = decodeListened(value, "listenedMs"),
                )
            },
            phaseActualReps = if (schema == 1) null else decodeReps(json, "phaseActualReps"),
            phaseListenedMs = decodeListened(json, "phaseListenedMs"),
        )
        // Schema 5 must actually hold listened time somewhere, because encode writes 5 only when
        // it does.
        require(schema != 5 || result.phaseListenedMs != null ||
            result.completedPhases.any { it.listenedMs != null } ||
            result.interruptedAttempts.any { it.listenedMs != null })
        // Validates that the checkpoint can be recovered; the decoded value itself is returned
        SessionEngine.recover(result)
        return result
    }
}
