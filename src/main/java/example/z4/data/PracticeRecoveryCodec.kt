/*
 * Converts pending practice writes to and from JSON objects, and packs a list of them into one
 * size-limited recovery document. write checks a single write before building its object: no
 * recovery copy id, an uppercase kind, a valid zone, and a checkpoint that survives a round trip.
 * read rebuilds a write and then passes it through write, so loaded data gets the same checks.
 * decode parses a document and then re-encodes the result so that encode's session, terminal and
 * size rules also apply on load.
 */
package example.z4.data

import org.json.JSONObject
import java.time.ZoneId
import kotlin.text.Charsets

object PracticeRecoveryCodec {
    /**
     * Limit of 512000 bytes, measured in UTF-8, for the whole encoded document.
     */
    private const val MAX_BYTES = 500 * 1024
    fun write(value: PendingPracticeWrite): JSONObject {
        require(value.value.recoveryCopyId == null)
        require(value.kind.matches(Regex("[A-Z_]{1,40}")))
        // ZoneId.of throws for a malformed or unknown zone, which rejects the write.
        ZoneId.of(value.value.zoneId)
        val raw = CheckpointCodec.encode(value.value.checkpoint)
        // Decoding the freshly encoded checkpoint ensures it round-trips, and a failure throws
        // here.
        CheckpointCodec.decode(raw)
        return JSONObject()
            .put("kind", value.kind)
            .put("checkpoint", JSONObject(raw))
            .put("startedAtMs", value.value.startedAtMs)
            .put("zoneId", value.value.zoneId)
            .put("updatedAtMs", value.value.updatedAtMs)
    }

    /**
     * The also block sends each decoded write back through write for validation.
     */
    fun read(value: JSONObject): PendingPracticeWrite = PendingPracticeWrite(
        SavedPractice(
            CheckpointCodec.decode(value.getJSONObject("checkpoint").toString()),
            value.getLong("startedAtMs"),
            value.getString("zoneId"),
            value.getLong("updatedAtMs"),
        ),
        value.getString("kind"),
    ).also { write(it) }

    fun encode(recovery: PracticeRecovery): String {
        // All writes must belong to one session and plan, and the last one
        // must be a terminal snapshot.
        require(recovery.id.isNotBlank() && recovery.id.length <= 100 && recovery.writes.size in 1..2_000)
        require(recovery.writes.last().value.terminal)
        val first = recovery.writes.first().value
        require(recovery.writes.all {
            it.value.checkpoint.sessionId == first.checkpoint.sessionId &&
                it.value.checkpoint.plan == first.checkpoint.plan &&
                it.value.startedAtMs == first.startedAtMs &&
                it.value.zoneId == first.zoneId
        })
        val out = StringBuilder("{\"schemaVersion\":1,\"writes\":[")
        // The array is built one object at a time, checking the size limit
        // against the running byte count.
        var bytes = out.length
        recovery.writes.forEachIndexed { index, write ->
            val encoded = write(write).toString()
            // Leave room for the trailing `]}`.
            val separatorBytes = if (index == 0) 0 else 1
            // For example, with bytes at 25 and a 100-byte second object, next is 25 + 1 + 100 =
            // 126, and 128 must not exceed the limit.
            val next = bytes + separatorBytes + encoded.toByteArray(Charsets.UTF_8).size
            require(next + 2 <= MAX_BYTES) { "Recovery copy exceeds supported size; pending data retained" }
            if (index > 0) out.append(',')
            out.append(encoded)
            bytes = next
        }
        return out.append("]}").toString()
    }

    fun decode(raw: String): List<PendingPracticeWrite> {
        // Kotlin's toByteArray defaults to UTF-8, which matches how encode counts bytes.
        require(raw.toByteArray().size <= MAX_BYTES)
        val root = JSONObject(raw)
        require(root.getInt("schemaVersion") == 1)
        val values = root.getJSONArray("writes")
        require(values.length() in 1..2_000)
        val decoded = (0 until values.length()).map { read(values.getJSONObject(it)) }
        // The returned string is discarded, since the call only applies encode's checks.
        encode(PracticeRecovery("validate", decoded, 0))
        return decoded
    }
}
