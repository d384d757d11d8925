package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.hardware.BarcodeLabelPrinter
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Cetak label barcode untuk item pembelian, lalu tampilkan snackbar.
 * Item tanpa kode barang dilewati; harga diambil dari repository barang
 * (0.0 bila tidak ditemukan atau gagal dimuat).
 */
internal suspend fun CoroutineScope.printPembelianBarcodes(
    barcodeItems: List<BeliDetailModel>,
    showPrice: Boolean,
    labelSize: LabelSize,
    snackbarHostState: SnackbarHostState,
    rs: RepositorySwitcher
) {
    // One repository lookup runs per item, in list order; an item whose kodeBarang is null is
    // dropped entirely rather than printed blank.
    val jobItems = barcodeItems.mapNotNull { item ->
        val kode = item.kodeBarang ?: return@mapNotNull null
        val nama = item.namaBarang ?: kode
        // A failed or missing lookup still prints the label with price 0.0, so one bad item never
        // aborts the whole batch.
        val harga = try {
            rs.barangRepository.getBarangByKode(kode)?.harga ?: 0.0
        } catch (e: Exception) {
            0.0
        }
        Triple(kode, nama, harga)
    }
    // The snackbar below still appears when every item was skipped and nothing reached the
    // printer.
    if (jobItems.isNotEmpty()) {
        val barcodePrinter = BarcodeLabelPrinter()
        barcodePrinter.printLabelsFromBarangList(jobItems, showPrice = showPrice, labelSize = labelSize)
    }
    snackbarHostState.showSnackbar("Label barcode dikirim ke printer")
}
