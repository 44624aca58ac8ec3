package example.z4

import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodRef

// Reference to [FoodCatalogueViewModel.foodOf], used by mealOf.
internal class MealFoodLookup(private val model: FoodCatalogueViewModel) : (FoodRef) -> FoodItem? by model::foodOf
