/*
 * Adapts the view model's search-term handler into a one-String function object.
 */
package snr.keikopos.feature.transaksi.pembelian

private class OnSearchTermChangeReference(
    private val viewModel: PembelianViewModel
) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.onSearchTermChange(term)
    }
}
