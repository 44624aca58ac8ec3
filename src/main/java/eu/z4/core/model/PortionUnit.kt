/*
 * Names a portion size and the food quantity it stands for.
 */
package eu.z4.core.model

data class PortionUnit(val name: String, val quantity: FoodQuantity) {
    init {
        require(name.isNotBlank() && name.length <= FoodLimits.MAX_NAME) { "Portion name is 1–80 characters" }
    }
}
