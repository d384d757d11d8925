/*
 * Uploads unsynced purchases right away, logging failures instead of throwing.
 */
package snr.keikopos.feature.transaksi.pembelian

suspend fun uploadUnsyncedImmediately(viewModel: PembelianViewModel) {
    try {
        viewModel.beliRepository.uploadUnsynced()
    } catch (e: Exception) {
        println("Immediate sync failed: ${e.message}")
    }
}
