/*
 * A content-type function that returns null for every history item, so all items share one type.
 */
package example.z4.history

object HistoryItemNoContentType : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
