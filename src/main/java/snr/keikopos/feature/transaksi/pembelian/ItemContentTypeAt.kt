/*
 * Turns a per-item contentType function into an index lookup over items; indexes outside the list
 * throw.
 */
package snr.keikopos.feature.transaksi.pembelian

class ItemContentTypeAt(
        private val contentType: (Any?) -> Any,
        private val items: List<Any>,
    ) : (Int) -> Any {
        override fun invoke(index: Int) = contentType(items[index])
    }
