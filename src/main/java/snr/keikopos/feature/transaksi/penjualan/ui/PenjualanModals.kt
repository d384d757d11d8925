package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.PaymentPanel
import snr.keikopos.feature.transaksi.penjualan.PenjualanHistoryPanel
import snr.keikopos.feature.transaksi.penjualan.cetakTransaksi
import snr.keikopos.feature.transaksi.penjualan.onCashInputChange
import snr.keikopos.feature.transaksi.penjualan.onDefaultAfterFinishOptionChange
import snr.keikopos.feature.transaksi.penjualan.onDiscountAkhirChange
import snr.keikopos.feature.transaksi.penjualan.onPaymentMethodSelected
import snr.keikopos.feature.transaksi.penjualan.showPendingSave
import snr.keikopos.feature.transaksi.penjualan.simpanDanDraft
import snr.keikopos.feature.transaksi.penjualan.simpanTransaksi
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.global.CommonManagedModalBottomSheet
import snr.keikopos.global.CommonOutlinedTextField
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.DialogType
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.JualDetailModel

/** Narrow screens: the history panel in a bottom sheet. */
@Composable
fun PenjualanHistoryMobileSheet(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    onClose: () -> Unit,
    closeFocusRequester: FocusRequester,
) {
    CommonManagedModalBottomSheet(true, onDismissRequest = onClose, isFullScreen = true) {
        PenjualanHistoryPanel(true, state, viewModel, onClose, closeFocusRequester)
    }
}

/** Asks before the cart is held as a pending sale. */
@Composable
fun PendingSaveConfirmModal(show: Boolean, onConfirm: () -> Unit, onDismiss: () -> Unit, isSaving: Boolean) {
    if (!show) return
    CustomDialog(
        title = "Simpan Pending",
        message = if (isSaving) "Menyimpan..." else "Simpan transaksi ini sebagai pending?",
        onConfirm = { if (!isSaving) onConfirm() },
        onDismiss = onDismiss,
        confirmText = "Simpan",
        dismissText = "Batal",
        dialogType = DialogType.QUESTION,
    )
}

/** Edits qty, price, discount, unit and location of one cart line. */
@Composable
fun EditItemModal(
    show: Boolean,
    item: JualDetailModel?,
    qtyInput: String,
    hargaInput: String,
    discountInput: String,
    satuanInput: String,
    lokasiInput: String,
    varianDisplay: String,
    autoDisc: Boolean,
    availableSatuan: List<String>,
    availableLokasi: List<String>,
    onQtyChange: (String) -> Unit,
    onHargaChange: (String) -> Unit,
    onDiscChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onVarianClick: () -> Unit,
    onSave: () -> Unit,
    onDismiss: () -> Unit,
) {
    if (!show || item == null) return
    CustomDialog(
        title = "Edit ${item.namaBarang ?: item.kodeBarang ?: ""}",
        onConfirm = onSave,
        onDismiss = onDismiss,
        confirmText = "Simpan",
        dismissText = "Batal",
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                CommonOutlinedTextField(qtyInput, onQtyChange, "Qty", Modifier.fillMaxWidth(), maxLines = 1)
                if (availableSatuan.isNotEmpty()) {
                    CustomExposedDropdown(value = satuanInput, label = "Satuan", options = availableSatuan.distinct(), onValueChange = onSatuanChange)
                }
                CommonOutlinedTextField(hargaInput, onHargaChange, "Harga", Modifier.fillMaxWidth(), maxLines = 1)
                CommonOutlinedTextField(discountInput, onDiscChange, if (autoDisc) "Diskon (otomatis)" else "Diskon", Modifier.fillMaxWidth(), maxLines = 1)
                if (availableLokasi.isNotEmpty()) {
                    CustomExposedDropdown(value = lokasiInput, label = "Lokasi", options = availableLokasi, onValueChange = onLokasiChange)
                }
                if (item.varianId != null) {
                    Text("Varian: $varianDisplay (ubah)", modifier = Modifier.clickable { onVarianClick() })
                }
            }
        },
    )
}

/** Pending (held) sales with a search field; a row is loaded back into the cart. */
@Composable
fun PenjualanHistoryList(
    list: List<JualHeadModel>,
    onClickItem: (Int) -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    onDelete: (Int) -> Unit,
    isServer: Boolean = false,
    selectedDate: String? = "",
    dateOptions: List<String>? = emptyList(),
    onDateChange: ((String) -> Unit)? = {},
    startDate: String? = "",
    endDate: String? = "",
    onStartDateChange: ((String) -> Unit)? = {},
    onEndDateChange: ((String) -> Unit)? = {},
    searchQuery: String? = "",
    onSearchQueryChange: ((String) -> Unit)? = {},
    searchCategory: String? = "",
    onSearchCategoryChange: ((String) -> Unit)? = {},
    searchCategories: List<String>? = emptyList(),
) {
    Column(modifier) {
        if (!dateOptions.isNullOrEmpty()) {
            CustomExposedDropdown(value = selectedDate ?: "", label = "Periode", options = dateOptions, onValueChange = { onDateChange?.invoke(it) })
        }
        CommonOutlinedTextField(searchQuery ?: "", { onSearchQueryChange?.invoke(it) }, "Cari ${searchCategory ?: ""}", Modifier.fillMaxWidth(), maxLines = 1)
        if (list.isEmpty()) Text("Tidak ada transaksi", modifier = Modifier.padding(8.dp))
        LazyColumn {
            itemsIndexed(list) { index, h ->
                Row(Modifier.fillMaxWidth().clickable { onClickItem(index) }.padding(vertical = 6.dp)) {
                    Column(Modifier.weight(1f)) {
                        Text(h.noTrx, fontWeight = FontWeight.Bold)
                        Text("${h.tanggal ?: ""} ${h.namaCustomer ?: ""}", style = MaterialTheme.typography.labelSmall)
                    }
                    Text(formatCurrency(h.totalBayar ?: h.total ?: 0.0))
                }
                HorizontalDivider()
            }
        }
    }
}

/** Narrow screens: the running total; a click opens the payment sheet. */
@Composable
fun StickySummary(state: PenjualanState, onClick: () -> Unit) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().padding(8.dp), onClick = onClick) {
        Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceBetween) {
            Text("${state.cartItems.size} item")
            Text(formatCurrency(state.totalBayar), fontWeight = FontWeight.Bold)
        }
    }
}

/** The payment panel bound to the sales state, for the narrow-screen payment sheet. */
@Composable
fun MobilePaymentSection(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    discAkhirFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
) {
    PaymentPanel(
        totalTransaksi = state.totalBayar,
        totalBayar = state.cashInput,
        onTotalBayarChange = { viewModel.onCashInputChange(it) },
        discountInput = state.discAkhirInput,
        onDiscountChange = { viewModel.onDiscountAkhirChange(it) },
        selectedPaymentMethod = state.metodeBayar ?: "TUNAI",
        onPaymentMethodChange = { viewModel.onPaymentMethodSelected(it) },
        noKartuInput = state.nomorKartu,
        selectedBank = state.selectedBank,
        customerNameInput = state.customerNama,
        noHpInput = state.noHpInput,
        defaultAfterFinishOption = !state.saveOptionIsPending,
        onDefaultAfterFinishOptionChange = { viewModel.onDefaultAfterFinishOptionChange(it) },
        isSaving = state.isSaving,
        isDesktop = isDesktop,
        totalBayarFocusRequester = cashFocusRequester,
        discountFocusRequester = discAkhirFocusRequester,
        bankFocusRequester = bankFocusRequester,
        noKartuFocusRequester = noKartuFocusRequester,
        cardPaymentFocusRequester = cardFocusRequester,
        cashPaymentFocusRequester = cashFocusRequester,
        simpanFocusRequester = simpanFocusRequester,
        cetakFocusRequester = cetakFocusRequester,
        pendingFocusRequester = pendingFocusRequester,
        onSimpanClick = { viewModel.simpanTransaksi { _, _, _, _, _, _ -> } },
        onCetakClick = { viewModel.cetakTransaksi { _, _, _, _, _, _ -> } },
        onSimpanPending = { viewModel.showPendingSave() },
        onSimpanDanDraft = { viewModel.simpanDanDraft() },
    )
}
