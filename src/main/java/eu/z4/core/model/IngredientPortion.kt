/*
 * Pairs a non-blank food id with a quantity and that food's nutrients per 100 g.
 */
package eu.z4.core.model

data class IngredientPortion(val foodId:String, val quantity:FoodQuantity, val nutrientsPer100g:Nutrients) { init{require(foodId.isNotBlank())} }
