/*
 * Keeps the prompt settings and the prompt event log in PromptDatabase. The settings are the
 * single prompt_config row, encoded by PromptCodec, with a revision that every write raises by one
 * and a seed for the planner that a write keeps. A row that no longer decodes loads as Unreadable,
 * named by a token over its content, and is only replaced by a reset that preserves it first. Events
 * are the log the planner reads: a delivery is a DELIVERED event whose row id is the delivery id,
 * and its answer is recorded once, as a later event of the same occurrence.
 */
package example.z4.data

import androidx.room.withTransaction
import eu.z4.core.model.PromptEvent
import eu.z4.core.model.PromptOutcome
import eu.z4.core.model.PromptPolicy
import java.security.MessageDigest
import java.time.LocalDate
import java.util.concurrent.CancellationException
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map

/**
 * Prompt settings and events over [PromptDatabase]; one instance per process.
 */
class PromptStore internal constructor(private val db: PromptDatabase) {
    private val dao = db.prompts()

    /** The outcome of reading the settings. */
    sealed interface Loaded {
        /**
         * Readable settings at [revision] (0 before the first save, with the default config), and
         * the planner's [seed].
         */
        data class Ready(val revision: Long, val config: PromptConfig, val seed: Long = 0) : Loaded

        /**
         * The stored settings at [revision] do not decode; [token] names that content, so a reset
         * confirmed for other content is refused.
         */
        data class Unreadable(val token: String, val revision: Long) : Loaded
    }

    private fun PromptConfigEntity?.loaded(): Loaded {
        if (this == null) return Loaded.Ready(0, PromptConfig(PromptPolicy(), emptyList()))
        return try {
            Loaded.Ready(revision, PromptCodec.decode(json), seed)
        } catch (cause: CancellationException) {
            throw cause
        } catch (_: Exception) {
            Loaded.Unreadable(token(), revision)
        }
    }

    // SHA-256 over the revision and the JSON, as 64 lowercase hex digits.
    private fun PromptConfigEntity.token(): String =
        MessageDigest.getInstance("SHA-256").digest("$revision\n$json".toByteArray())
            .joinToString("") { byte -> "%02x".format(byte) }

    /** Reads the settings once. */
    suspend fun load(): Loaded = dao.config().loaded()

    /** The settings, again after every change. */
    fun observe(): Flow<Loaded> = dao.observeConfig().map { it.loaded() }.flowOn(Dispatchers.IO)

    /**
     * The newest [limit] events, newest first, again after every change. A row that does not read
     * as an event is left out.
     */
    fun recent(limit: Int): Flow<List<PromptEvent>> =
        dao.observeRecent(limit).map { rows -> rows.mapNotNull { it.event() } }.flowOn(Dispatchers.IO)

    /**
     * Applies [change] to the readable settings and saves the result at the next revision, keeping
     * the seed (a new random one on the first save), all in one transaction. Throws, writing
     * nothing, when the settings are unreadable, or when [change] throws or yields settings that
     * do not read back.
     */
    suspend fun mutateConfig(change: (PromptConfig) -> PromptConfig, nowMs: Long): Loaded.Ready =
        db.withTransaction {
            val row = dao.config()
            val current = row.loaded() as? Loaded.Ready ?: throw IllegalStateException("Prompt settings are unreadable")
            val json = PromptCodec.encode(change(current.config))
            // Decoding the result again applies the codec's rules (at most 24 schedules, unique
            // ids) before anything is written.
            val config = PromptCodec.decode(json)
            val seed = row?.seed ?: Random.nextLong()
            dao.saveConfig(PromptConfigEntity(json = json, seed = seed, updatedAtMs = nowMs, revision = current.revision + 1))
            Loaded.Ready(current.revision + 1, config, seed)
        }

    /**
     * Replaces unreadable settings with the default config at the next revision, keeping the seed,
     * after preserving the unreadable row. Throws unless the settings are still unreadable under
     * [token].
     */
    suspend fun resetUnreadableConfig(token: String, nowMs: Long): Loaded.Ready =
        db.withTransaction {
            val row = dao.config()
            val current = row.loaded()
            check(row != null && current is Loaded.Unreadable && current.token == token) { "Prompt settings changed; reload them" }
            dao.preserveConfig(PreservedPromptConfigEntity(originalId = row.id, json = row.json, seed = row.seed, updatedAtMs = row.updatedAtMs, revision = row.revision, preservedAtMs = nowMs))
            val config = PromptConfig(PromptPolicy(), emptyList())
            dao.saveConfig(PromptConfigEntity(json = PromptCodec.encode(config), seed = row.seed, updatedAtMs = nowMs, revision = row.revision + 1))
            Loaded.Ready(row.revision + 1, config, row.seed)
        }

    /** Appends [event] and returns its row id, which is the delivery id of a DELIVERED event. */
    suspend fun record(event: PromptEvent): Long =
        dao.insert(PromptEventEntity(occurrence = event.occurrence, scheduleId = event.scheduleId, date = event.date.toString(), atMs = event.atMs, outcome = event.outcome.name))

    /**
     * Records [outcome] at [atMs] as the answer to the delivery [deliveryId]. True only for the
     * first answer to a delivery that exists.
     */
    suspend fun finishDelivery(deliveryId: Long, outcome: PromptOutcome, atMs: Long): Boolean =
        dao.finishDelivery(deliveryId, outcome.name, atMs) == 1

    /** Removes the delivery [deliveryId] while it has no answer yet, e.g. when it could not be posted. */
    suspend fun discardDelivery(deliveryId: Long): Boolean = dao.discardUnpostedDelivery(deliveryId) == 1

    /** Events at or after [sinceMs], oldest first, as the planner reads them. */
    suspend fun events(sinceMs: Long): List<PromptEvent> = dao.events(sinceMs).mapNotNull { it.event() }

    /** Deletes up to 500 of the oldest events before [beforeMs]; returns how many went. */
    suspend fun prune(beforeMs: Long): Int = dao.prune(beforeMs)

    private fun PromptEventEntity.event(): PromptEvent? = try {
        PromptEvent(occurrence, scheduleId, LocalDate.parse(date), atMs, PromptOutcome.valueOf(outcome))
    } catch (_: Exception) {
        null
    }
}
