/*
 * Adapts the view model's search-term handler into a (String) -> Unit function object.
 */
package snr.keikopos.feature.transaksi.returjual

private class OnSearchTermChangeRef(private val viewModel: ReturJualViewModel) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.onSearchTermChange(term)
    }
}
