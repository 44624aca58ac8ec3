/*
 * Room row in prompt_config holding settings JSON; the DAO reads only id 1.
 */
package example.z4.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "prompt_config")
internal data class PromptConfigEntity(@PrimaryKey val id: Int = 1, val json: String, val seed: Long, val updatedAtMs: Long, val revision: Long = 0)
