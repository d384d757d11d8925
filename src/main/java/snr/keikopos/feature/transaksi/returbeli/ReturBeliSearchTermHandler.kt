/*
 * Forwards each search term change, unchanged, to onSearchTermChange on the view model.
 */
package snr.keikopos.feature.transaksi.returbeli

class ReturBeliSearchTermHandler(
    private val viewModel: ReturBeliViewModel,
) : (String) -> Unit {
    override fun invoke(term: String) {
        viewModel.onSearchTermChange(term)
    }
}
