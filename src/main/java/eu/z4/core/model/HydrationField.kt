/*
 * Chooses which hydration settings fields applyFields copies from desired values.
 */
package eu.z4.core.model

enum class HydrationField {
  FIRST,
  SECOND,
  THIRD,
  TARGET,
}
