/*
 * An IllegalArgumentException subtype for invalid food calculation inputs.
 */
package eu.z4.core.model

class FoodCalculationException(message: String) : IllegalArgumentException(message)
