/*
 * Builds LoggedMeal entries from catalogue foods or recipes. Each builder turns the eaten time
 * into an ISO-8601 UTC instant string and takes a nutrient snapshot through MealSnapshots. It
 * records a MealSource with the catalogue kind, id and revision, plus either the amount or the
 * servings. The shared meal helper then applies the kcal cap and assembles the entry.
 */
package eu.z4.core.model

import java.math.BigDecimal
import java.time.Instant

object CatalogueMeals {
    fun food(id: String, food: FoodItem, amount: Amount, eatenAtMs: Long, zoneId: String): LoggedMeal {
        val eaten = Instant.ofEpochMilli(eatenAtMs).toString()
        return meal(
            MealSnapshots.of(id, eaten, food, amount),
            food.name,
            eatenAtMs,
            zoneId,
            MealSource(CatalogueKind.FOOD, food.id, food.revision, amount = amount),
        )
    }

    /**
     * The foods function resolves each FoodRef the recipe uses into its FoodItem for the snapshot.
     */
    fun recipe(
        id: String,
        recipe: Recipe,
        servings: BigDecimal,
        foods: (FoodRef) -> FoodItem,
        eatenAtMs: Long,
        zoneId: String,
    ): LoggedMeal {
        val eaten = Instant.ofEpochMilli(eatenAtMs).toString()
        return meal(
            MealSnapshots.of(id, eaten, recipe, servings, foods),
            recipe.title,
            eatenAtMs,
            zoneId,
            MealSource(CatalogueKind.RECIPE, recipe.id, recipe.revision, servings = servings),
        )
    }

    private fun meal(
        snapshot: MealEntrySnapshot,
        name: String,
        eatenAtMs: Long,
        zoneId: String,
        source: MealSource,
    ): LoggedMeal {
        val kcal = snapshot.nutrients.kcal
        // A null kcal passes, and a value equal to MAX_KCAL is still allowed.
        if (kcal != null && kcal > LoggedMeal.MAX_KCAL) {
            throw FoodCalculationException("One meal can have at most ${LoggedMeal.MAX_KCAL} kcal")
        }
        // The entry id comes from the snapshot, and the portion text keeps only its first 80
        // characters.
        return LoggedMeal(snapshot.entryId, name, snapshot.portionDescription.take(LoggedMeal.MAX_TEXT), eatenAtMs, zoneId, kcal, snapshot.nutrients, source)
    }
}
