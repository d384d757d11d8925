package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.onPreviewKeyEvent
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

// Composable content of the purchase sheet and the small handlers that pick items
// and update the edit fields.
public object PembelianScreenKt {
  @Composable
  private fun ColumnScope.PembelianScreenSheetContent(
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<Any>,
    mainHargaJualDelegate: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: MutableList<FocusRequester>
  ) {
    // Keyed on viewModel, so the handler is rebuilt only when the view model changes. It holds the
    // initialized state object itself, so later value changes are still seen.
    val keyHandler = remember(viewModel) { pembelianScreenKeyHandler(viewModel, initialized) }
    CommonSurfaceCard(
      modifier = Modifier
        .fillMaxWidth()
        .wrapContentHeight()
        .onPreviewKeyEvent(keyHandler),
      content = {
        PembelianScreenSheetDetails(
          state,
          multiPriceList,
          mainHargaJualDelegate,
          hargaJualFocus,
          multiFocusRequesters,
          viewModel,
          initialized
        )
      }
    )
  }

  private fun onBarangPicked(
    state: PembelianState,
    viewModel: PembelianViewModel,
    it: v_BarangModel
  ) {
    // A non-negative ocrFindIndex routes the pick to the OCR handler instead of normal selection.
    if (state.ocrFindIndex >= 0) {
      viewModel.onOcrBarangSelected(it)
    } else {
      viewModel.onBarangSelected(it)
    }
  }

  private fun onMultipleBarangsAdded(viewModel: PembelianViewModel, items: Map<v_BarangModel, Int>) {
    viewModel.addMultipleBarangs(items)
  }

  private fun onSupplierPicked(viewModel: PembelianViewModel, it: SupplierModel) {
    viewModel.onSupplierSelected(it)
  }

  private fun onBarangAdded(
    state: PembelianState,
    viewModel: PembelianViewModel,
    it: v_BarangModel
  ) {
    // A non-negative ocrFindIndex sends the new item to the OCR flow, and the add-barang sheet is
    // not closed here.
    if (state.ocrFindIndex >= 0) {
      viewModel.onOcrBarangAdded(it)
    } else {
      viewModel.onBarangSelected(it)
      // Closed only after the item is selected, in the non-OCR path.
      viewModel.closeAddBarang()
    }
  }

  private fun onEditNamaChanged(editNamaDelegate: MutableState<String>, it: String) {
    editNamaDelegate.value = it
  }

  private fun onEditSatuanChanged(editSatuanDelegate: MutableState<String>, it: String) {
    editSatuanDelegate.value = it
  }

  private fun onEditJenisChanged(editJenisDelegate: MutableState<String>, it: String) {
    editJenisDelegate.value = it
  }

  private fun onEditHppChanged(editHppDelegate: MutableState<String>, it: String) {
    // Only digits are kept, so separators, signs and decimal points are dropped. "Rp 12.500"
    // becomes "12500", and an input with no digits becomes "".
    editHppDelegate.value = it.filter { it.isDigit() }
  }

  private fun onEditHargaChanged(editHargaDelegate: MutableState<String>, it: String) {
    // Same digit-only rule as the HPP field: "12.500" is stored as "12500".
    editHargaDelegate.value = it.filter { it.isDigit() }
  }
}
