/*
 * Keeps routine definitions as encoded JSON rows with a revision number, exposes them as a flow,
 * and writes them using revision checks. Saves, removals and restores each read the current row
 * and write inside one transaction, so the check and the write see the same state. A row returned
 * by remove can be passed back to restore.
 */
package example.z4.data

import eu.z4.core.model.RoutineDefinition
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class RoutineStore(private val db: RoutineDatabase) {
    private val dao = db.routines()

    fun observe(): Flow<List<StoredRoutine>> = dao.observe().map { rows ->
        rows.map { row ->
            val valid = runCatching {
                RoutineCodec.decode(row.definitionJson)
            }.getOrNull()?.takeIf { it.id == row.id && it.revision == row.revision }
            StoredRoutine(row.id, row.revision, row.title, row.favorite == 1, valid)
        }
    }

    suspend fun save(value: RoutineDefinition, baseRevision: Int, now: Long): RoutineSaveResult {
        // The new revision must be exactly one past the revision the caller started from; for
        // example, base 3 must save revision 4.
        require(value.revision == baseRevision + 1)
        val json = RoutineCodec.encode(value)
        var result: RoutineSaveResult = RoutineSaveResult.Conflict
        db.runInTransactionSuspend {
            val current = dao.get(value.id)
            result = when {
                // Saving the same content again at the same revision reports success without
                // writing.
                current?.revision == value.revision && current.definitionJson == json ->
                    RoutineSaveResult.Saved(value.revision)

                current?.revision == baseRevision -> {
                    val updated = dao.update(
                        value.id,
                        baseRevision,
                        value.revision,
                        value.title,
                        json,
                        now
                    )
                    // The update matches on the base revision, so only a count of 1 means this row
                    // was replaced.
                    if (updated == 1) RoutineSaveResult.Saved(value.revision) else RoutineSaveResult.Conflict
                }

                // A missing row is only created from base 0, unfavorited, with both timestamps set
                // to now.
                current == null && baseRevision == 0 -> {
                    dao.insert(
                        RoutineEntity(
                            value.id,
                            value.revision,
                            value.title,
                            json,
                            0,
                            now,
                            now
                        )
                    )
                    RoutineSaveResult.Saved(value.revision)
                }

                else -> RoutineSaveResult.Conflict
            }
        }
        return result
    }

    suspend fun setFavorite(id: String, favorite: Boolean): Boolean =
        dao.favorite(id, if (favorite) 1 else 0) == 1

    suspend fun remove(id: String, revision: Int): RoutineEntity? {
        var result: RoutineEntity? = null
        db.runInTransactionSuspend {
            val current = dao.get(id)
            if (current != null && current.revision == revision && dao.delete(id, revision) == 1) {
                result = current
            }
        }
        return result
    }

    suspend fun restore(row: RoutineEntity): Boolean {
        var restored = false
        db.runInTransactionSuspend {
            // Restore never overwrites a row that exists again under the same id.
            if (dao.get(row.id) == null) {
                dao.insert(row)
                restored = true
            }
        }
        return restored
    }
}
