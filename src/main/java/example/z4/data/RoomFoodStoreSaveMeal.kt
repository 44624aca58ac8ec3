/*
 * Writes a LoggedMeal as a MealEntity row, with numeric figures stored as plain text and the
 * source stored as a string encoded by FoodCodec. It then marks that source's catalogue entry as
 * used. The caller's createdAtMs goes both into the row and into that catalogue stamp.
 */
package example.z4.data

import eu.z4.core.model.LoggedMeal
import eu.z4.core.model.MealSource
import eu.z4.core.model.Nutrients
import java.math.BigDecimal

internal suspend fun RoomFoodStore.saveMeal(meal: LoggedMeal, createdAtMs: Long) {
    // When nutrients itself is null, the safe calls make all four nutrient columns null, not zero.
    val n: Nutrients? = meal.nutrients
    dao.upsertMeal(
        MealEntity(
            id = meal.id,
            name = meal.name,
            portion = meal.portion,
            eatenAtMs = meal.eatenAtMs,
            zoneId = meal.zoneId,
            energyKcal = meal.energyKcal.toText(),
            createdAtMs = createdAtMs,
            proteinG = n?.proteinG.toText(),
            carbohydrateG = n?.carbohydrateG.toText(),
            fatG = n?.fatG.toText(),
            fibreG = n?.fibreG.toText(),
            sourceJson = meal.source?.let(FoodCodec::encode),
        ),
    )
    // Stamp the source's catalogue entry as used at the meal's creation time.
    val source: MealSource? = meal.source
    // A meal without a source leaves the catalogue untouched.
    source?.let { db.catalogue().used(it.id, createdAtMs) }
}

// BigDecimal text has to be plain and lossless: 12.50 should store as "12.5", never
// "1.25E+1", and null must stay NULL so an unknown figure is not silently zero.
private fun BigDecimal?.toText(): String? = this?.stripTrailingZeros()?.toPlainString()
