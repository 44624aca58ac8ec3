/*
 * Turns a catalogue food with an amount, or a recipe with a servings count, into a
 * MealEntrySnapshot. Its nutrients are computed once by FoodCalculator and then kept by value.
 * Both builders take the caller's entry id and timestamp. The recipe builder passes the
 * FoodRef-to-FoodItem lookup through to FoodCalculator and leaves source null.
 */
package eu.z4.core.model

import java.math.BigDecimal

/** Builds meal snapshots from catalogue foods and recipes. */
object MealSnapshots {
    fun of(
        entryId: String,
        recordedAtIso8601: String,
        food: FoodItem,
        amount: Amount,
    ): MealEntrySnapshot = MealEntrySnapshot(
        entryId = entryId,
        recordedAtIso8601 = recordedAtIso8601,
        foodOrRecipeId = food.id,
        foodOrRecipeRevision = food.revision,
        portionDescription = describe(amount),
        nutrients = FoodCalculator.nutrients(food, amount),
        source = food.source,
    )

    /**
     * The portion text uses plain digits without trailing zeros, so servings 1.50 of a yield of
     * 4.0 reads "1.5 of 4 servings".
     */
    fun of(
        entryId: String,
        recordedAtIso8601: String,
        recipe: Recipe,
        servings: BigDecimal,
        foods: (FoodRef) -> FoodItem,
    ): MealEntrySnapshot = MealEntrySnapshot(
        entryId = entryId,
        recordedAtIso8601 = recordedAtIso8601,
        foodOrRecipeId = recipe.id,
        foodOrRecipeRevision = recipe.revision,
        portionDescription =
            "${servings.stripTrailingZeros().toPlainString()} of " +
                "${recipe.yieldServings.stripTrailingZeros().toPlainString()} servings",
        nutrients = FoodCalculator.recipeServings(recipe, servings, foods),
    )

    fun describe(amount: Amount): String = when (amount) {
        is Amount.Weight -> "${amount.grams.stripTrailingZeros().toPlainString()} g"
        is Amount.Volume -> "${amount.millilitres.stripTrailingZeros().toPlainString()} ml"
        is Amount.Portion -> "${amount.count.stripTrailingZeros().toPlainString()} × ${amount.name}"
    }
}
