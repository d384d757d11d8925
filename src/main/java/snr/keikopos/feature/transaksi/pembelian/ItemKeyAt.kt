/*
 * Turns a per-item key function into an index lookup; indexes outside items throw.
 */
package snr.keikopos.feature.transaksi.pembelian

class ItemKeyAt(
        private val key: (Any?) -> Any,
        private val items: List<Any>,
    ) : (Int) -> Any {
        override fun invoke(index: Int) = key(items[index])
    }
