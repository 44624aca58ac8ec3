/*
 * Checks proceed in a fixed order: encoded size, JSON syntax, the top-level key set, schema,
 * package id and version, then each resource's id, kind, path and checksum against bytes fetched
 * through the caller's callback, and only then the activities. activity builds each definition
 * from nested objects with the helpers text, objects, only and enumValue. guard wraps the whole
 * walk so org.json and argument failures surface as ContentException. The result bundles the
 * resources with an ActivityCatalogue built from the resource ids.
 */
package example.z4.content

import eu.z4.core.model.ActivityCatalogue
import eu.z4.core.model.ActivityDefinition
import eu.z4.core.model.ContentException
import eu.z4.core.model.ContentIds
import eu.z4.core.model.ContentStatus
import eu.z4.core.model.ExecutionType
import eu.z4.core.model.Localized
import eu.z4.core.model.Param
import eu.z4.core.model.ParamSpec
import eu.z4.core.model.Provenance
import eu.z4.core.model.SequenceStep
import eu.z4.core.model.Z4Module
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.security.MessageDigest

/**
 * Bounded, strictly closed catalogue-package decoder.
 *
 * A package is size-limited, may only contain known fields, and every declared
 * resource must exist and match its SHA-256 checksum before a [ContentPackage]
 * is returned. Any violation is reported as a [ContentException].
 */
object CatalogueCodec {
    /**
     * Measured on the UTF-8 encoding, so a multibyte character counts as several bytes toward the
     * limit.
     */
    const val MAX_BYTES = 2_000_000
    /**
     * The only schemaVersion that decode accepts.
     */
    const val SCHEMA = 1

    /**
     * Resource kinds accepted, compared by exact, case-sensitive match.
     */
    private val kinds = setOf("ILLUSTRATION", "DEMONSTRATION", "RECORDING")

    /**
     * Matches 64 lowercase hex digits, the form that sha256 produces.
     */
    val SHA256 = Regex("^[0-9a-f]{64}$")

    /** Decodes and verifies one package; [readResource] returns the bytes at a resource path, or null if absent. */
    fun decode(raw: String, readResource: (String) -> ByteArray?): ContentPackage {
        // Checked before parsing so an oversized document never reaches the JSON parser.
        if (raw.toByteArray(Charsets.UTF_8).size > MAX_BYTES) {
            throw ContentException("Package exceeds $MAX_BYTES bytes")
        }
        // Parsed outside guard so a syntax error gets this message instead of the generic
        // "Malformed package" wording.
        val o = try {
            JSONObject(raw)
        } catch (e: JSONException) {
            throw ContentException("Package is not valid JSON")
        }
        return guard {
            only(o, "schemaVersion", "packageId", "packageVersion", "title", "note", "resources", "activities")
            // getInt and the other get calls throw JSONException when a field is absent, and guard
            // reports that as a malformed package.
            if (o.getInt("schemaVersion") != SCHEMA) {
                throw ContentException("Unsupported package schema ${o.get("schemaVersion")}")
            }
            val packageId = o.getString("packageId")
            if (!ContentIds.valid(packageId)) throw ContentException("Invalid package id")
            val packageVersion = o.getInt("packageVersion")
            if (packageVersion < 1) throw ContentException("Invalid package version")

            val resources = objects(o.getJSONArray("resources")).map { r ->
                only(r, "id", "kind", "path", "sha256")
                PackageResource(
                    r.getString("id"),
                    r.getString("kind"),
                    r.getString("path"),
                    r.getString("sha256"),
                )
            }
            // Comparing the distinct count with the full count finds duplicates. For example, ids
            // a, b, a give 2 against 3.
            if (resources.map { it.id }.distinct().size != resources.size) {
                throw ContentException("Duplicate resource id")
            }
            for (resource in resources) {
                // Resources are validated and hashed one by one in list order, so the first
                // failing resource stops decoding and later files are never read.
                if (!ContentIds.valid(resource.id) || resource.kind !in kinds) {
                    throw ContentException("Invalid resource ${resource.id}")
                }
                // Relative lowercase paths only; no parent-directory segments.
                if (!Regex("^[a-z0-9][a-z0-9._/-]{0,199}$").matches(resource.path) ||
                    resource.path.contains("..")
                ) {
                    throw ContentException("Invalid resource path ${resource.path}")
                }
                // readResource is only reached after the path has passed the pattern and the ".."
                // check. A null result means the file is missing.
                val data = readResource(resource.path)
                    ?: throw ContentException("Missing resource file ${resource.path}")
                // sha256 yields lowercase hex, so a declared checksum written in uppercase does
                // not match.
                if (sha256(data) != resource.sha256) {
                    throw ContentException("Resource ${resource.id} does not match its checksum")
                }
            }

            // Reached only after every resource has passed its checksum.
            val activities = objects(o.getJSONArray("activities")).map { activity(it) }
            val title = o.getString("title")
            // The catalogue receives the verified resource ids as a set.
            val catalogue = ActivityCatalogue(activities, resources.map { it.id }.toSet())

            // The labelled return ends the guard lambda with the package as its value.
            return@guard ContentPackage(packageId, packageVersion, title, resources, catalogue)
        }
    }

    /**
     * Required fields are read with get calls and fail through guard when absent. Optional ones
     * are checked with has or read with optString, where an empty string counts as absent.
     */
    private fun activity(a: JSONObject): ActivityDefinition {
        only(a, "id", "revision", "moduleId", "execution", "title", "description", "instructions", "illustration", "demonstration", "recordingId", "parameters", "steps", "journal", "provenance", "safety")
        val module = try {
            Z4Module.assignable(a.getInt("moduleId"))
        } catch (e: IllegalArgumentException) {
            // The activity id is prefixed so the failing entry can be identified. optString gives
            // an empty prefix if the id itself is missing.
            throw ContentException("${a.optString("id")}: ${e.message}")
        }
        val execution = enumValue<ExecutionType>(a.getString("execution"), "execution type")
        val provenance = a.getJSONObject("provenance").let { p ->
            only(p, "source", "status", "note")
            Provenance(
                p.getString("source"),
                enumValue<ContentStatus>(p.getString("status"), "content status"),
                p.optString("note").takeIf { it.isNotEmpty() },
            )
        }
        return ActivityDefinition(
            a.getString("id"), a.getInt("revision"), module,
            execution,
            text(a.getJSONObject("title")),
            if (a.has("description")) text(a.getJSONObject("description")) else null,
            if (a.has("instructions")) objects(a.getJSONArray("instructions")).map { text(it) } else emptyList(),
            a.optString("illustration").takeIf { it.isNotEmpty() },
            a.optString("demonstration").takeIf { it.isNotEmpty() },
            a.optString("recordingId").takeIf { it.isNotEmpty() },
            if (a.has("parameters")) objects(a.getJSONArray("parameters")).map { p ->
                only(p, "param", "default", "min", "max")
                // default may be missing or JSON null, and either way becomes null. min and max
                // are always required.
                ParamSpec(
                    enumValue<Param>(p.getString("param"), "parameter"),
                    if (p.isNull("default") || !p.has("default")) null else p.getInt("default"),
                    p.getInt("min"), p.getInt("max"),
                )
            } else emptyList(),
            if (a.has("steps")) objects(a.getJSONArray("steps")).map { step ->
                only(step, "id", "instruction", "durationS")
                // Every step must carry an id, an instruction object and durationS.
                SequenceStep(
                    step.getString("id"),
                    text(step.getJSONObject("instruction")),
                    step.getInt("durationS"),
                )
            } else emptyList(),
            if (a.has("journal")) text(a.getJSONObject("journal")) else null,
            provenance,
            if (a.has("safety")) objects(a.getJSONArray("safety")).map { text(it) } else emptyList(),
        )
    }

    /**
     * Each key is kept as a code mapped to its string, so an empty object gives an empty map.
     */
    private fun text(o: JSONObject): Localized =
        Localized(o.keys().asSequence().associateWith { code -> o.getString(code) })

    /**
     * getJSONObject throws on any element that is not an object, so arrays of plain strings or
     * numbers are rejected.
     */
    private fun objects(array: JSONArray): List<JSONObject> =
        (0 until array.length()).map { array.getJSONObject(it) }

    /** Rejects any key of [o] that is not in [allowed]. */
    private fun only(o: JSONObject, vararg allowed: String) {
        // Only the first unknown key, in the object's iteration order, is named in the error.
        val unknown = o.keys().asSequence().filterNot { it in allowed }.toList()
        if (unknown.isNotEmpty()) throw ContentException("Unknown field ${unknown.first()}")
    }

    /**
     * Requires the exact constant name, so a differently cased value is rejected rather than
     * normalized.
     */
    private inline fun <reified T : Enum<T>> enumValue(name: String, what: String): T =
        enumValues<T>().firstOrNull { it.name == name } ?: throw ContentException("Unsupported $what $name")

    /** Maps JSON and argument failures to [ContentException]. */
    private fun <T> guard(block: () -> T): T = try {
        // ContentException is caught first and rethrown as is, so messages raised inside the block
        // are not rewrapped.
        block()
    } catch (e: ContentException) {
        throw e
    } catch (e: JSONException) {
        throw ContentException("Malformed package: ${e.message}")
    } catch (e: IllegalArgumentException) {
        // Keeps the exception's own message, falling back to "Invalid package" when it has none.
        throw ContentException(e.message ?: "Invalid package")
    }

    /**
     * Each byte is formatted as two lowercase hex digits, negative bytes included, so a digest
     * always gives a 64-character string.
     */
    fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
        .digest(bytes)
        .joinToString("") { "%02x".format(it) }
}
