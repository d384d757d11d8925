/*
 * Zero-argument handler that calls action with the index captured at construction.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

internal class IndexAction4(
    private val action: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() = action(index)
}
