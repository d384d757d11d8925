/*
 * Returns null as the key for any item, whatever item is passed.
 */
package snr.keikopos.feature.transaksi.resto.ui

object MejaBarDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
