/*
 * Stores cold-exposure and sleep records through a Room DAO and exposes change signals,
 * keyset-paged reads and versioned saves. Each save first checks its revision arithmetic and
 * hashes the request into a fingerprint. It then runs its checks and insert inside write, which
 * stores a receipt per token in the same transaction, so a retried token gets back the first
 * outcome. Pages fetch one row more than asked and continue from the last kept row's time and id.
 */
package example.z4.data

import androidx.room.withTransaction
import eu.z4.core.model.ColdExposure
import eu.z4.core.model.ExposureOutcome
import eu.z4.core.model.SleepRecord
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

internal class RoomWaterJournalStore(private val db: FoodDatabase) : WaterJournalStore {
    private val dao = db.waterJournal()
    /**
     * Every upstream emission is mapped to Unit, so collectors learn only that something changed,
     * never what.
     */
    override fun coldChanges() = dao.coldChanges().map { }
    override fun sleepChanges() = dao.sleepChanges().map { }

    override suspend fun coldForAttempt(
        sessionId: String,
        phaseId: String,
        attempt: Int,
    ) = dao.coldAttempt(sessionId, phaseId, attempt)?.toModel()

    override suspend fun coldPage(before: WaterJournalCursor?, size: Int): WaterJournalPage<ColdExposure> {
        require(size in 1..100)
        // One extra row tells whether another page follows.
        val fetched = dao.coldPage(before?.atMs, before?.id, size + 1)
        val rows = fetched.take(size)
        // A row whose conversion throws, such as an unknown outcome name or an over-long
        // temperature, becomes null and is counted instead of failing the page. With size 20, 21
        // rows are fetched and 20 kept; if 2 fail, the page holds 18 items, a skip count of 2, and
        // a cursor from the 20th row.
        val decoded = rows.map { runCatching { it.toModel() }.getOrNull() }
        return WaterJournalPage(
            decoded.filterNotNull(),
            decoded.count { it == null },
            if (fetched.size > size) rows.last().let { WaterJournalCursor(it.startedAtMs, it.id) } else null,
        )
    }

    override suspend fun sleepPage(before: WaterJournalCursor?, size: Int): WaterJournalPage<SleepRecord> {
        require(size in 1..100)
        // One extra row tells whether another page follows.
        val fetched = dao.sleepPage(before?.atMs, before?.id, size + 1)
        val rows = fetched.take(size)
        val decoded = rows.map { runCatching { it.toModel() }.getOrNull() }
        return WaterJournalPage(
            decoded.filterNotNull(),
            decoded.count { it == null },
            if (fetched.size > size) rows.last().let { WaterJournalCursor(it.bedtimeAtMs, it.id) } else null,
        )
    }

    override suspend fun saveCold(
        token: String,
        expected: ColdExposure?,
        value: ColdExposure,
    ): Boolean {
        checkRevision(expected?.id, expected?.revision, value.id, value.revision)
        // Session, phase and attempt must stay the same as the expected record when correcting.
        require(expected == null || value.sessionId == expected.sessionId &&
            value.phaseId == expected.phaseId && value.attempt == expected.attempt) {
            "A correction cannot change its practice identity"
        }
        val entity = value.toEntity()
        // The entity's temperature string is hashed rather than the BigDecimal, so 1.50 and 1.5
        // give the same fingerprint.
        val fingerprint = fingerprint(
            "cold", expected?.revision, value.id, value.revision, value.type, value.startedAtMs, value.zoneId,
            value.elapsedMs, entity.temperatureC, value.notes, value.outcome.name, value.sessionId,
            value.endedAtMs, value.phaseId, value.attempt,
        )
        return write(token, fingerprint) {
            val current = dao.cold(value.id)
            // This check runs inside the transaction. For a create, expected is null, so it fails
            // if any row already has this id.
            if (current?.revision != expected?.revision) return@write false
            if (current != null && (current.sessionId != value.sessionId || current.phaseId != value.phaseId ||
                    current.attempt != value.attempt)) return@write false
            // Once a stored row belongs to a session, its timing and outcome are fixed and only
            // other fields can be corrected.
            if (current?.sessionId != null && (current.startedAtMs != value.startedAtMs || current.zoneId != value.zoneId ||
                    current.elapsedMs != value.elapsedMs || current.endedAtMs != value.endedAtMs ||
                    current.outcome != value.outcome.name)) return@write false
            // Only one record may hold a given session, phase and attempt. If sessionId is set but
            // phase or attempt is null, requireNotNull throws, the transaction rolls back and no
            // receipt is kept.
            if (value.sessionId != null && dao.coldAttempt(
                    requireNotNull(value.sessionId),
                    requireNotNull(value.phaseId),
                    requireNotNull(value.attempt),
                )?.let { it.id != value.id } == true
            ) return@write false
            dao.saveCold(entity)
            true
        }
    }

    override suspend fun saveSleep(
        token: String,
        expected: SleepRecord?,
        value: SleepRecord,
    ): Boolean {
        checkRevision(expected?.id, expected?.revision, value.id, value.revision)
        val fingerprint = fingerprint(
            "sleep", expected?.revision, value.id, value.revision, value.bedtimeAtMs, value.wakeAtMs,
            value.bedtimeZoneId, value.wakeZoneId, value.quality, value.notes,
        )
        return write(token, fingerprint) {
            // A create succeeds only if no row has this id, and an edit only if the stored
            // revision still matches.
            if (dao.sleep(value.id)?.revision != expected?.revision) return@write false
            dao.saveSleep(value.toEntity())
            true
        }
    }

    // Idempotent write: a repeated token replays the stored outcome instead of mutating again.
    private suspend fun write(token: String, fingerprint: String, mutation: suspend () -> Boolean): Boolean {
        // Tokens must be non-blank and at most 100 characters.
        require(token.isNotBlank() && token.length <= 100)
        return db.withTransaction {
            dao.request(token)?.let { prior ->
                require(prior.fingerprint == fingerprint) { "Request identity has different data" }
                return@withTransaction prior.applied
            }
            // A false result is still stored, so a retry returns false without re-running the
            // checks. If the mutation throws, the receipt is rolled back with it.
            val applied = mutation()
            dao.receipt(WaterJournalRequestEntity(token, fingerprint, applied))
            applied
        }
    }

    /**
     * A new record needs revision 0 and no expected revision. For a correction of revision 4, the
     * new value must be 5, and the MAX_VALUE guard keeps the +1 from overflowing.
     */
    private fun checkRevision(expectedId: String?, expectedRevision: Long?, id: String, revision: Long) {
        if (expectedId == null) require(expectedRevision == null && revision == 0L)
        else require(
            expectedId == id &&
                expectedRevision != null &&
                expectedRevision < Long.MAX_VALUE &&
                revision == expectedRevision + 1L,
        )
    }

    /**
     * 2.500 is stored as "2.5" and 1E+1 as "10", never in exponent form.
     */
    private fun ColdExposure.toEntity() = ColdExposureEntity(
        id, revision, type, startedAtMs, zoneId, elapsedMs, temperatureC?.stripTrailingZeros()?.toPlainString(),
        notes, outcome.name, sessionId, endedAtMs, phaseId, attempt,
    )

    private fun ColdExposureEntity.toModel(): ColdExposure {
        // Capping the length before toBigDecimal bounds the parsing work per row.
        require(temperatureC == null || temperatureC.length <= 64)
        return ColdExposure(
            id, revision, type, startedAtMs, zoneId, elapsedMs, temperatureC?.toBigDecimal(), notes,
            ExposureOutcome.valueOf(outcome), sessionId, endedAtMs, phaseId, attempt,
        )
    }

    private fun SleepRecord.toEntity() =
        SleepRecordEntity(id, revision, bedtimeAtMs, wakeAtMs, bedtimeZoneId, wakeZoneId, quality, notes)

    private fun SleepRecordEntity.toModel() = SleepRecord(
        id, revision, bedtimeAtMs, wakeAtMs, bedtimeZoneId, wakeZoneId, quality, notes,
    )

    // SHA-256 over length-prefixed fields; null is written as length -1.
    private fun fingerprint(vararg parts: Any?): String {
        val bytes = ByteArrayOutputStream()
        DataOutputStream(bytes).use { out ->
            for (part in parts) {
                if (part == null) out.writeInt(-1)
                else {
                    val encoded = part.toString().encodeToByteArray()
                    // The length prefix keeps field boundaries, so ("ab","c") and ("a","bc") hash
                    // differently.
                    out.writeInt(encoded.size)
                    out.write(encoded)
                }
            }
        }
        // The digest is written as 64 lowercase hex characters.
        return MessageDigest.getInstance("SHA-256").digest(bytes.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
