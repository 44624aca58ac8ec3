package example.z4

import eu.z4.core.model.FoodItem
import eu.z4.core.model.FoodRef

// Second reference to [FoodCatalogueViewModel.foodOf] used by recipePreview.
internal class RecipePreviewFoodLookupB(private val model: FoodCatalogueViewModel) :
    (FoodRef) -> FoodItem? by model::foodOf
