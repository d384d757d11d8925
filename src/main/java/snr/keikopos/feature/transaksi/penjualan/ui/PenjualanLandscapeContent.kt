package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.onCustomerKodeChange
import snr.keikopos.feature.transaksi.penjualan.openAddCustomer
import snr.keikopos.feature.transaksi.penjualan.openBatchDialog
import snr.keikopos.feature.transaksi.penjualan.openEditItem
import snr.keikopos.feature.transaksi.penjualan.openFindCustomer
import snr.keikopos.feature.transaksi.penjualan.removeCartItem
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Wide layout: customer, item entry and cart on the left, payment on the right. The PPOB
 * arguments (showPpobPanel, serviceTFV) are taken but the PPOB panel is not built yet.
 */
@Composable
fun PenjualanLandscapeContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    isDesktop: Boolean,
    showPpobPanel: Boolean,
    serviceTFV: TextFieldValue,
    onServiceTfvChange: (TextFieldValue) -> Unit,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    discAkhirFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    cardFocusRequester: FocusRequester,
    bankFocusRequester: FocusRequester,
    noKartuFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    simpanFocusRequester: FocusRequester,
    cetakFocusRequester: FocusRequester,
    pendingFocusRequester: FocusRequester,
    onScan: () -> Unit,
    onCustomerScan: () -> Unit,
) {
    Row(Modifier.fillMaxSize().padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Column(Modifier.weight(1.4f).fillMaxHeight()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                CustomInput(
                    value = state.customerKode,
                    onValueChange = { viewModel.onCustomerKodeChange(it) },
                    label = "Pelanggan: ${state.customerNama}",
                    modifier = Modifier.weight(1f).focusRequester(customerFocusRequester),
                    contentDescription = "Kode pelanggan",
                )
                CustomIconButton(icon = Icons.Default.QrCode, onClick = onCustomerScan, tooltip = "Scan barcode pelanggan")
                CustomIconButton(icon = Icons.Default.Search, onClick = { viewModel.openFindCustomer() }, tooltip = "Cari pelanggan")
                CustomIconButton(icon = Icons.Default.PersonAdd, onClick = { viewModel.openAddCustomer() }, tooltip = "Tambah pelanggan")
            }
            PenjualanInputSection(
                state = state,
                viewModel = viewModel,
                isWideScreen = true,
                kodeFocusRequester = kodeFocusRequester,
                qtyFocusRequester = qtyFocusRequester,
                hargaFocusRequester = hargaFocusRequester,
                discFocusRequester = discFocusRequester,
                satuanFocusRequester = satuanFocusRequester,
                cashFocusRequester = cashFocusRequester,
                onShowScanner = onScan,
            )
            CartList(
                cartItems = state.cartItems,
                onRemove = { viewModel.removeCartItem(it) },
                onEdit = { viewModel.openEditItem(it) },
                onBatch = { viewModel.openBatchDialog(it) },
                modifier = Modifier.fillMaxWidth().weight(1f),
            )
        }
        Column(Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState())) {
            MobilePaymentSection(
                state = state,
                viewModel = viewModel,
                isDesktop = isDesktop,
                discAkhirFocusRequester = discAkhirFocusRequester,
                bankFocusRequester = bankFocusRequester,
                noKartuFocusRequester = noKartuFocusRequester,
                cardFocusRequester = cardFocusRequester,
                cashFocusRequester = cashFocusRequester,
                simpanFocusRequester = simpanFocusRequester,
                cetakFocusRequester = cetakFocusRequester,
                pendingFocusRequester = pendingFocusRequester,
            )
        }
    }
}
