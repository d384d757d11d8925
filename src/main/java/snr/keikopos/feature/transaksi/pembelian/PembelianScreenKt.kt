/*
 * Builds the purchase (pembelian) screen in Compose and holds the small handlers that route item,
 * supplier and edit-field events to PembelianViewModel. PembelianScreenContent chooses what to
 * show from the screen-width flag and state.showList: the history list, the landscape form or the
 * portrait form. It then draws the loading and OCR overlays after that content. Every user action
 * is turned into a call on the view model. The view model owns the state, and this code only reads
 * PembelianState and forwards events. PembelianScreenSheetContent wraps the sheet details in a
 * card whose key handler comes from pembelianScreenKeyHandler.
 */
package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.models.BarangMultiPriceModel
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.models.BeliHeadModel
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel

// Content of the purchase screen: the history list or the landscape/portrait form,
// with the loading and OCR overlays drawn on top.
@Composable
internal fun PembelianScreenContent(mainFocus: FocusRequester, handleKeyEvent: (KeyEvent) -> Boolean, state: PembelianState, viewModel: PembelianViewModel, scope: kotlinx.coroutines.CoroutineScope, barcodeFocus: FocusRequester, qtyFocus: FocusRequester, hppFocus: FocusRequester, satuanFocus: FocusRequester, discFocus: FocusRequester, bayarFocus: FocusRequester, jatuhTempoFocus: FocusRequester, isWideScreenState: androidx.compose.runtime.State<Boolean>, showCalcHargaState: androidx.compose.runtime.MutableState<Boolean>, showCalcPPNState: androidx.compose.runtime.MutableState<Boolean>, showScannerState: androidx.compose.runtime.MutableState<Boolean>, padding: androidx.compose.foundation.layout.PaddingValues) {
    // Reading the State through a delegate makes this composable recompose whenever the width flag
    // flips, which swaps the whole layout branch below.
    val isWideScreen by isWideScreenState
    // The order matters. focusRequester(mainFocus) and focusable() let mainFocus put focus on this
    // Box, and onPreviewKeyEvent lets handleKeyEvent see each key before any focused child does;
    // returning true consumes the key.
    val modifier = androidx.compose.ui.Modifier
        .padding(padding)
        .fillMaxSize()
        .focusRequester(mainFocus)
        .onPreviewKeyEvent(handleKeyEvent)
        .focusable()
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // Only a wide screen can show the history list. A narrow screen always shows the portrait
        // form, even when state.showList is true.
        if (isWideScreen) {
            if (state.showList) {
                // A null historyResult gives an empty list here, and totalCount below falls back
                // to 0 in the same way.
                val filteredHistory = state.historyResult?.items ?: emptyList()
                // This local modifier shadows the outer one, so the list gets its own fill and
                // spacing rather than the focus and key chain.
                val modifier = androidx.compose.ui.Modifier
                    .fillMaxSize()
                    .padding(CommonUiDimens.spacingMd)
                // Keying the remember calls on viewModel keeps the same lambda instances across
                // recompositions until the view model changes.
                val onHistoryItemSelected = remember(viewModel) { { item: BeliHeadModel -> viewModel.editHistory(item) } }
                val onHistoryItemAction = remember(viewModel) { { item: BeliHeadModel -> viewModel.deleteHistory(item) } }
                val onHistoryItemSecondaryAction = remember(viewModel) { { item: BeliHeadModel -> viewModel.undeleteHistory(item) } }
                // The search call runs in a coroutine launched from the passed scope, so the
                // refresh tap returns at once and does not block composition.
                val onRefresh: () -> Unit = remember(scope, viewModel) { { scope.launch { viewModel.search() } } }
                val onHistoryDetailSelected = remember(viewModel) { { item: BeliHeadModel -> viewModel.openDetail(item) } }
                val totalSum = state.totalSum
                val bayarSum = state.bayarSum
                val sisaSum = state.sisaSum
                PembelianHistoryList(
                    historyList = filteredHistory,
                    modifier = modifier,
                    onEdit = onHistoryItemSelected,
                    onDelete = onHistoryItemAction,
                    onUndelete = onHistoryItemSecondaryAction,
                    selectedDate = state.historyDateFilter,
                    dateOptions = state.historyDateOptions,
                    onDateChange = remember(viewModel) { viewModel::setHistoryDateFilter },
                    startDate = state.historyStartDate,
                    endDate = state.historyEndDate,
                    onStartDateChange = remember(viewModel) { viewModel::setHistoryStartDate },
                    onEndDateChange = remember(viewModel) { viewModel::setHistoryEndDate },
                    onApplyDateRange = remember(viewModel) { viewModel::applyHistoryDateRange },
                    searchQuery = state.searchTerm,
                    onSearchQueryChange = remember(viewModel) { viewModel::setSearchTerm },
                    onFilterClick = onRefresh,
                    expandedDetails = state.historyDetails,
                    onExpand = onHistoryDetailSelected,
                    totalSum = totalSum,
                    bayarSum = bayarSum,
                    sisaSum = sisaSum,
                    page = state.currentPage,
                    totalCount = state.historyResult?.totalCount ?: 0,
                    onPageChange = remember(viewModel) { viewModel::onPageChange }
                )
            } else {
                // These remember calls have no keys, so each lambda is built once and keeps the
                // MutableState objects it captured when it was first composed.
                val onShowCalcHarga = remember { { setShowCalcHarga(showCalcHargaState, true) } }
                val onShowCalcPPN = remember { { setShowCalcPPN(showCalcPPNState, true) } }
                val onShowScanner = remember { { setShowScanner(showScannerState, true) } }
                PembelianLandscapeContent(
                    state = state,
                    viewModel = viewModel,
                    barcodeFocus = barcodeFocus,
                    qtyFocus = qtyFocus,
                    hppFocus = hppFocus,
                    satuanFocus = satuanFocus,
                    discFocus = discFocus,
                    bayarFocus = bayarFocus,
                    jatuhTempoFocus = jatuhTempoFocus,
                    onShowCalcHarga = onShowCalcHarga,
                    onShowCalcPPN = onShowCalcPPN,
                    onShowScanner = onShowScanner
                )
            }
        } else {
            // The portrait form is given only the barcode, qty, hpp and satuan focus requesters.
            // The disc, bayar and jatuhTempo requesters are used only by the landscape form.
            val onShowCalcHarga = remember { { setShowCalcHarga(showCalcHargaState, true) } }
            val onShowCalcPPN = remember { { setShowCalcPPN(showCalcPPNState, true) } }
            val onShowScanner = remember { { setShowScanner(showScannerState, true) } }
            PembelianPortraitContent(
                state = state,
                viewModel = viewModel,
                barcodeFocus = barcodeFocus,
                qtyFocus = qtyFocus,
                hppFocus = hppFocus,
                satuanFocus = satuanFocus,
                onShowCalcHarga = onShowCalcHarga,
                onShowCalcPPN = onShowCalcPPN,
                onShowScanner = onShowScanner
            )
        }
    }

    // The overlays are emitted after the Box, so they are drawn above the content. They use a
    // fresh Modifier without the screen padding, so they fill the whole area the parent gives.
    if (state.isLoading) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.3f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }

    // The OCR overlay comes after the loading overlay. If both flags are true, it is drawn on top,
    // and its 0.5 alpha dims the screen more than the loading overlay's 0.3.
    if (state.isOcrScanning) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black.copy(alpha = 0.5f)
        ) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.fillMaxSize()
            ) {
                Card(
                    modifier = Modifier.padding(32.dp),
                    shape = MaterialTheme.shapes.medium,
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(32.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(16.dp)
                    ) {
                        CircularProgressIndicator()
                        Text(
                            text = "Membaca Nota...",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        Text(
                            text = "Sistem sedang menganalisis gambar.\nHarap tunggu sebentar.",
                            textAlign = TextAlign.Center,
                            fontSize = CommonUiDimens.textCaption
                        )
                    }
                }
            }
        }
    }

}

// Composable content of the purchase sheet and the small handlers that pick items
// and update the edit fields.
  @Composable
  internal fun ColumnScope.PembelianScreenSheetContent(
    viewModel: PembelianViewModel,
    initialized: MutableState<Boolean>,
    state: PembelianState,
    multiPriceList: SnapshotStateList<BarangMultiPriceModel>,
    mainHargaJualDelegate: MutableState<String>,
    hargaJualFocus: FocusRequester,
    multiFocusRequesters: List<FocusRequester>
  ) {
    // The handler is rebuilt only when viewModel changes. The initialized state object captured on
    // first build is kept until then.
    val keyHandler = remember(viewModel) { pembelianScreenKeyHandler(viewModel, initialized) }
    // Key events inside the sheet pass through keyHandler before they reach the sheet's own
    // fields.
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

  /**
   * A non-negative ocrFindIndex means an OCR-read row is waiting for a matching item, so the pick
   * is sent to the OCR path. Any negative value sends it to normal selection.
   */
  internal fun onBarangPicked(
    state: PembelianState,
    viewModel: PembelianViewModel,
    it: v_BarangModel
  ) {
    if (state.ocrFindIndex >= 0) {
      viewModel.onOcrBarangSelected(it)
    } else {
      viewModel.onBarangSelected(it)
    }
  }

  /**
   * Forwards the whole map to the view model in one call; this code builds nothing from the
   * entries.
   */
  private fun onMultipleBarangsAdded(viewModel: PembelianViewModel, items: Map<String, Pair<v_BarangModel, Double>>) {
    viewModel.addMultipleBarangs(items)
  }

  /**
   * Forwards the chosen supplier unchanged to the view model.
   */
  private fun onSupplierPicked(viewModel: PembelianViewModel, it: SupplierModel) {
    viewModel.onSupplierSelected(it)
  }

  /**
   * Both paths use the same ocrFindIndex test as onBarangPicked. Only the normal path calls
   * closeAddBarang, and it does so after the item is selected.
   */
  internal fun onBarangAdded(
    state: PembelianState,
    viewModel: PembelianViewModel,
    it: v_BarangModel
  ) {
    if (state.ocrFindIndex >= 0) {
      viewModel.onOcrBarangAdded(it)
    } else {
      viewModel.onBarangSelected(it)
      viewModel.closeAddBarang()
    }
  }

  /**
   * Stores the typed name as it is, with no trimming or checks.
   */
  private fun onEditNamaChanged(editNamaDelegate: MutableState<String>, it: String) {
    editNamaDelegate.value = it
  }

  /**
   * Stores the satuan text unchanged, like the name handler.
   */
  private fun onEditSatuanChanged(editSatuanDelegate: MutableState<String>, it: String) {
    editSatuanDelegate.value = it
  }

  /**
   * Stores the jenis text unchanged.
   */
  private fun onEditJenisChanged(editJenisDelegate: MutableState<String>, it: String) {
    editJenisDelegate.value = it
  }

  /**
   * Keeps only digit characters, so "12.500" becomes "12500" and "-5" becomes "5". Text with no
   * digits becomes empty. Char.isDigit is Unicode-aware, so digits from other scripts also pass.
   */
  private fun onEditHppChanged(editHppDelegate: MutableState<String>, it: String) {
    editHppDelegate.value = it.filter { it.isDigit() }
  }

  /**
   * Uses the same digit-only filter as the hpp field, so price text never holds separators, signs
   * or a decimal point.
   */
  private fun onEditHargaChanged(editHargaDelegate: MutableState<String>, it: String) {
    editHargaDelegate.value = it.filter { it.isDigit() }
  }
