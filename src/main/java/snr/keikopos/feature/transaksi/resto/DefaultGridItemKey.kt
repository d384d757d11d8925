/*
 * Supplies a key function that returns null for every grid item.
 */
package snr.keikopos.feature.transaksi.resto

// -------- Grid DSL helpers --------
object DefaultGridItemKey : (Any) -> Any? {
    override fun invoke(item: Any) = null
}
