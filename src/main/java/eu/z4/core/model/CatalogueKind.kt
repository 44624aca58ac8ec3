/*
 * Tells whether a logged meal came from a single food or a recipe.
 */
package eu.z4.core.model

enum class CatalogueKind { FOOD, RECIPE }
