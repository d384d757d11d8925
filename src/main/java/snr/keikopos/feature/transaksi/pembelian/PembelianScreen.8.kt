package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.shared.VarianBaruData
import snr.keikopos.hardware.LabelSize
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Prints labels for the given items in a coroutine on the caller's scope, always with a barcode,
 * date and store header, with price only when showPrice is set.
 */
private fun printLabelsAction(scope: CoroutineScope, barcodeItems: List<v_BarangModel>, snackbarHostState: SnackbarHostState, rs: RepositorySwitcher, showPrice: Boolean, labelSize: LabelSize){
    scope.launch {
        try {
            // 1. Ambil company profile untuk kop toko
            val company = rs.settings.repositorySwitcher.getCompanyByIdSync("01")
            // When no company row comes back for this id, the label header falls back to a fixed
            // store name rather than printing without one.
            val storeName = company?.companyName ?: "BEAUTY CLINIC"

            // 2. Buat PrintConfig dengan parameter dari UI
            val config = PrintConfig(
                labelSize   = labelSize,
                usePrice    = showPrice,
                useBarcode  = true,
                useQrCode   = false,
                showDate    = true,
                showKopToko = true,
                storeName   = storeName
            )

            // 3. Print label
            val result = LabelPrintManager().print(
                items  = barcodeItems,
                config = config
            )

            // 4. Tampilkan hasil
            snackbarHostState.showSnackbar(
                "${result.success} label berhasil dicetak" +
                        if (result.failed > 0) ", ${result.failed} gagal" else "",
                duration = SnackbarDuration.Long
            )

        } catch (e: Exception) {
            // Any failure in the company lookup or in printing ends up here, so nothing is
            // reported as printed; this message uses the default snackbar duration.
            snackbarHostState.showSnackbar("Gagal cetak: ${e.message}")
        }
    }
}

/**
 * Feeds a scanned barcode through the same path as typed input.
 */
private fun scanBarcodeAction(viewModel: PembelianViewModel, showScanner: MutableState<Boolean>,barcode:String){
    viewModel.onKodeInputChange(barcode)
    // The scanned code is written into the input first, because checkBarang looks up whatever the
    // input currently holds; the scanner closes only after the lookup has been started.
    viewModel.checkBarang()
    showScanner.value = false
}
private fun selectVarianAction(viewModel: PembelianViewModel, item: BarangVarianEntity){
    viewModel.selectVarian(item)
}

private fun addVarianBaruAction(viewModel: PembelianViewModel, data: VarianBaruData){
    viewModel.addVarianBaru(data)
}

private fun ocrAddBarangAction(viewModel: PembelianViewModel, barang: v_BarangModel) {
    viewModel.onOcrAddBarangFromScreen(barang)
}

@Composable
private fun ColumnScope.ocrAddBarangSheet(viewModel: PembelianViewModel, state : PembelianState, cartItem:BeliDetailModel?){
    Box(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
        BarangScreen(
            { viewModel.onOcrAddBarangCancel() },
            { barang -> ocrAddBarangAction(viewModel,barang)
            },
            null,
            state.ocrAddBarangNama,
            // harga per satuan besar: hpp dikali konversi (default 1)
            cartItem?.hpp?.times((cartItem.konversi?:1.0)),
            cartItem?.satuan2,
            false,
        )
    }
}
private fun ocrImageCapturedAction(viewModel: PembelianViewModel,bytes:ByteArray) {
    viewModel.onOcrImageCaptured(bytes)
}

private fun batchSelectAction(viewModel: PembelianViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}
private fun excelFilePickedAction(viewModel: PembelianViewModel, filePath: String){
    viewModel.onExcelFilePicked(filePath)
}

private fun unitFilePickedAction(viewModel: PembelianViewModel, filePath: String) {
    viewModel.onUnitFilePicked(filePath)
}
