/*
 * Maps an index to the content type of its item.
 */
package example.z4

class ItemContentTypeAt(private val contentType: (Any?) -> Any?, private val items: List<*>) : (Int) -> Any?
{
  override fun invoke(index: Int): Any? = contentType(items[index])
}
