/*
 * A shared function that maps every argument, null included, to null.
 */
package snr.keikopos.feature.transaksi.pembelian

object NoItemKey : (Any?) -> Nothing? {
        override fun invoke(it: Any?): Nothing? = null
    }
