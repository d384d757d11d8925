/*
 * Adapts an item-based content-type function to an index-based one by looking up items[index].
 */
package snr.keikopos.feature.transaksi.resto

class RestoHistoryItemContentType(
    private val contentType: (RestoHistoryItem) -> Any?,
    private val items: List<RestoHistoryItem>
) : (Int) -> Any? {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
