/*
 * Builds and fills the Room update statement that overwrites every column of the prompt_config row
 * whose id matches the entity.
 */
package example.z4.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

internal class PromptConfigUpdateAdapter : EntityDeleteOrUpdateAdapter<PromptConfigEntity>() {
  protected override fun createQuery(): String =
      "UPDATE `prompt_config` SET `id` = ?,`json` = ?,`seed` = ?,`updatedAtMs` = ?,`revision` = ? WHERE `id` = ?"

  /**
   * Slots one to five fill the SET list in column order, and slot six fills the WHERE key.
   */
  protected override fun bind(statement: SQLiteStatement, entity: PromptConfigEntity) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.json)
    statement.bindLong(3, entity.seed)
    statement.bindLong(4, entity.updatedAtMs)
    statement.bindLong(5, entity.revision)
    // The id is bound twice, so the row keeps its own id.
    statement.bindLong(6, entity.id.toLong())
  }
}
