/*
 * Lists the two recipe kinds that every Recipe must declare.
 */
package eu.z4.core.model

enum class RecipeKind { MEAL, JUICE }
