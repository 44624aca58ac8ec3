package eu.z4.core.model

/** The outcome of importing an item. */
sealed interface ImportDecision {

  /** Not present: add it. */
  data object Add : ImportDecision

  /** Present at revision [from]: replace it. */
  data class Upgrade(val from: Int) : ImportDecision

  /** Already present: nothing to do. */
  data object AlreadyPresent : ImportDecision

  /** Not importable, for the given [reason]. */
  data class Reject(val reason: String) : ImportDecision
}
