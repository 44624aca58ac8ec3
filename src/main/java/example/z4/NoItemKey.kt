/*
 * A key function that returns null for every item.
 */
package example.z4

object NoItemKey : (Any?) -> Any? {
  override fun invoke(it: Any?): Any? = null
}
