/*
 * Turns a per-item key function into one looked up by grid index.
 */
package snr.keikopos.feature.transaksi.resto

class GridItemKeyByIndex(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
