/*
 * Supplies a key function that returns null for every list item.
 */
package snr.keikopos.feature.transaksi.resto

// -------- Lazy DSL helpers --------
object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
