/*
 * Maps a list index to the key computed for that element.
 */
package snr.keikopos.feature.transaksi.returjual

class ReturJualItemKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
