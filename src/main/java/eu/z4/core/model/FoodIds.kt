/*
 * Ids of the user's foods and recipes: the ContentIds form, made by newUserId as "user-" and a
 * random UUID in lower case.
 */
package eu.z4.core.model

import java.util.UUID

object FoodIds {
    /** True for an id in the ContentIds form, which every id from [newUserId] has. */
    fun valid(id: String): Boolean = ContentIds.valid(id)

    /** A new id for a food or recipe that the user creates. */
    fun newUserId(): String = "user-" + UUID.randomUUID().toString().lowercase()
}
