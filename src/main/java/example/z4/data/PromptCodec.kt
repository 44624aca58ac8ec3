/*
 * Converts a PromptConfig to and from a JSON string tagged schemaVersion 1. encode writes a policy
 * object and a schedules array, and leaves out optional fields when they are null. decode reverses
 * this strictly: a wrong version, any unexpected key, a lone quiet-hours bound, an unknown target
 * kind or module, repeated days, repeated ids or more than 24 schedules all make it throw instead
 * of producing a partial config. Missing required keys or badly formed times also throw, from
 * org.json and LocalTime.parse.
 */
package example.z4.data

import eu.z4.core.model.PromptPolicy
import eu.z4.core.model.PromptSchedule
import eu.z4.core.model.PromptTarget
import eu.z4.core.model.PromptWindow
import eu.z4.core.model.QuietHours
import eu.z4.core.model.Z4Module
import java.time.DayOfWeek
import java.time.LocalTime
import org.json.JSONArray
import org.json.JSONObject

internal object PromptCodec {
    fun encode(value: PromptConfig): String {
        val p = value.policy
        return JSONObject()
            .put("schemaVersion", 1)
            .put("policy", JSONObject().apply {
                put("enabled", p.enabled)
                put("minGapMinutes", p.minGapMinutes)
                put("dailyCap", p.dailyCap)
                put("snoozeMinutes", p.snoozeMinutes)
                put("maxSnoozes", p.maxSnoozes)
                // quietStart and quietEnd are written as a pair or not at all, and decode rejects
                // input that has only one of them.
                p.quietHours?.let {
                    put("quietStart", it.start.toString())
                    put("quietEnd", it.end.toString())
                }
                // When pausedUntilMs is absent, decode reads it back as null.
                p.pausedUntilMs?.let { put("pausedUntilMs", it) }
            })
            .put("schedules", JSONArray().apply {
                value.schedules.forEach { schedule ->
                    put(
                        JSONObject().apply {
                            put("id", schedule.id)
                            put("title", schedule.title)
                            put("enabled", schedule.enabled)
                            // The target becomes an object with a "kind" tag: Module stores its
                            // numeric module id under "moduleId", and the other two store their
                            // string id under "id".
                            put("target", when (val t = schedule.target) {
                                is PromptTarget.Module -> JSONObject().put("kind", "MODULE").put("moduleId", t.module.id)
                                is PromptTarget.Activity -> JSONObject().put("kind", "ACTIVITY").put("id", t.activityId)
                                is PromptTarget.Routine -> JSONObject().put("kind", "ROUTINE").put("id", t.routineId)
                            })
                            // Iterating DayOfWeek.entries instead of the set gives a fixed
                            // Monday-to-Sunday order, so {FRIDAY, MONDAY} always becomes
                            // ["MONDAY","FRIDAY"] and equal configs encode to equal strings.
                            put("days", JSONArray(DayOfWeek.entries.filter { it in schedule.days }.map(DayOfWeek::name)))
                            put("start", schedule.window.start.toString())
                            put("end", schedule.window.end.toString())
                        },
                    )
                }
            })
            .toString()
    }

    fun decode(raw: String): PromptConfig {
        val root = JSONObject(raw)
        // The version is checked before the key whitelist, and a missing or non-integer
        // schemaVersion throws from getInt.
        require(root.getInt("schemaVersion") == 1) { "Unsupported prompt settings schema" }
        root.only("schemaVersion", "policy", "schedules")
        val policyJson = root.getJSONObject("policy").only(
            "enabled", "minGapMinutes", "dailyCap", "snoozeMinutes", "maxSnoozes",
            "quietStart", "quietEnd", "pausedUntilMs",
        )
        // Exactly one quiet-hours bound is an error, not a case where quiet hours are silently
        // dropped.
        require(policyJson.has("quietStart") == policyJson.has("quietEnd"))
        val policy = PromptPolicy(
            enabled = policyJson.getBoolean("enabled"),
            quietHours = if (policyJson.has("quietStart")) QuietHours(
                LocalTime.parse(policyJson.getString("quietStart")),
                LocalTime.parse(policyJson.getString("quietEnd")),
            ) else null,
            minGapMinutes = policyJson.getInt("minGapMinutes"),
            dailyCap = policyJson.getInt("dailyCap"),
            snoozeMinutes = policyJson.getInt("snoozeMinutes"),
            maxSnoozes = policyJson.getInt("maxSnoozes"),
            pausedUntilMs = if (policyJson.has("pausedUntilMs")) policyJson.getLong("pausedUntilMs") else null,
        )
        val schedulesJson = root.getJSONArray("schedules")
        // Each schedule has its own key whitelist, which catches extra keys, while missing keys
        // fail in the getters below.
        val schedules = (0 until schedulesJson.length()).map { index ->
            val item = schedulesJson.getJSONObject(index).only(
                "id", "title", "enabled", "target", "days", "start", "end",
            )
            val targetJson = item.getJSONObject("target")
            // Each kind checks its own allowed keys, so a MODULE target carrying "id" or an
            // ACTIVITY target carrying "moduleId" is rejected. A module id that Z4Module.byId
            // cannot resolve fails with "Unknown module".
            val target = when (targetJson.getString("kind")) {
                "MODULE" -> PromptTarget.Module(
                    requireNotNull(Z4Module.byId(targetJson.only("kind", "moduleId").getInt("moduleId"))) {
                        "Unknown module"
                    },
                )
                "ACTIVITY" -> PromptTarget.Activity(targetJson.only("kind", "id").getString("id"))
                "ROUTINE" -> PromptTarget.Routine(targetJson.only("kind", "id").getString("id"))
                else -> throw IllegalArgumentException("Unknown prompt target")
            }
            val daysJson = item.getJSONArray("days")
            // valueOf needs the exact upper-case names that encode writes, so "monday" throws.
            val days = (0 until daysJson.length()).map { DayOfWeek.valueOf(daysJson.getString(it)) }
            // toSet below would silently merge repeats, so they are rejected here:
            // ["MONDAY","MONDAY"] has one distinct value against a size of 2.
            require(days.distinct().size == days.size)
            PromptSchedule(
                id = item.getString("id"),
                title = item.getString("title"),
                target = target,
                days = days.toSet(),
                window = PromptWindow(LocalTime.parse(item.getString("start")), LocalTime.parse(item.getString("end"))),
                enabled = item.getBoolean("enabled"),
            )
        }
        // This rule covers the whole list: 25 schedules, or two sharing an id, fail the entire
        // decode rather than dropping entries.
        require(schedules.size <= 24 && schedules.map { it.id }.distinct().size == schedules.size)
        return PromptConfig(policy, schedules)
    }

    /** Rejects any key outside [allowed]; returns the same object. */
    private fun JSONObject.only(vararg allowed: String): JSONObject = apply {
        // Only extra keys are caught here, and required keys are checked by the getters that read
        // them.
        require(keys().asSequence().all { it in allowed }) { "Unknown prompt field" }
    }
}
