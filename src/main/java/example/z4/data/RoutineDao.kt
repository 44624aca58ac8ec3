/*
 * Room queries for the routines table, with favorites listed first and revision numbers guarding
 * updates and deletes against stale copies.
 */
package example.z4.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface RoutineDao {
    @Query("SELECT * FROM routines ORDER BY favorite DESC, title") fun observe(): Flow<List<RoutineEntity>>
    @Query("SELECT * FROM routines WHERE id = :id") suspend fun get(id: String): RoutineEntity?
    @Insert suspend fun insert(value: RoutineEntity)
    /**
     * The row changes only if its stored revision equals expected and revision is exactly expected
     * + 1, so expected 3 with revision 4 gives 4. A returned 0 means the row was stale or missing.
     */
    @Query("UPDATE routines SET revision = revision + 1, title = :title, definitionJson = :json, updatedAt = :now WHERE id = :id AND revision = :expected AND :revision = :expected + 1")
    suspend fun update(id: String, expected: Int, revision: Int, title: String, json: String, now: Long): Int
    @Query("UPDATE routines SET favorite = :favorite WHERE id = :id")
    suspend fun favorite(id: String, favorite: Int): Int
    /**
     * Deletion also matches the revision, so it returns 0 if the row has changed since it was
     * read.
     */
    @Query("DELETE FROM routines WHERE id = :id AND revision = :revision")
    suspend fun delete(id: String, revision: Int): Int
}
