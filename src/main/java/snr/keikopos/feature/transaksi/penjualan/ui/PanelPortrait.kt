/*
 * Builds the portrait layout of the sales screen: a set of action buttons and a main content
 * column. PenjualanPortraitActions keeps no state and only forwards each click to a callback that
 * its caller supplies. PenjualanPortraitContent reads a PenjualanState snapshot and sends user
 * actions to PenjualanViewModel. It stacks a customer card, the item input section and the cart
 * list from top to bottom. The caller creates and owns every FocusRequester. This file attaches
 * only the customer one itself and passes the rest on to PenjualanInputSection.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.ElectricalServices
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material.icons.filled.MoneyOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.openAddCustomer
import snr.keikopos.feature.transaksi.penjualan.onCustomerKodeChange
import snr.keikopos.feature.transaksi.penjualan.openFindCustomer
import snr.keikopos.feature.transaksi.penjualan.openBatchDialog
import snr.keikopos.feature.transaksi.penjualan.openEditItem
import snr.keikopos.feature.transaksi.penjualan.removeCartItem
import snr.keikopos.feature.transaksi.penjualan.toggleCustomerInfo
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput

/**
 * Emits its buttons with no container of its own, so the caller's layout scope decides how they
 * are arranged. They come out in fixed order: the optional service button, then pending, cash out,
 * cash in, and the history toggle, which makes four or five buttons in total.
 */
@Composable
fun PenjualanPortraitActions(
    showPpobPanel: Boolean,
    onShowPpobSheet: () -> Unit,
    onOpenPendingList: () -> Unit,
    onToggleHistory: () -> Unit,
    showHistory: Boolean = false,
    onNavigateToKasKeluar: () -> Unit,
    onNavigateToKasMasuk: () -> Unit
) {
    // Skipped entirely when showPpobPanel is false, so the pending button then comes first.
    if (showPpobPanel) {
        CustomIconButton(
            icon = Icons.Default.ElectricalServices,
            onClick = onShowPpobSheet,
            tooltip = "Show PPOB",
            tint = MaterialTheme.colorScheme.primary,
            size = 48.dp,
            contentDescription = "Tampilkan layanan PPOB"
        )
    }
    // Always shown; it uses the theme's default tint because no tint is passed.
    CustomIconButton(
        icon = Icons.Default.HourglassEmpty,
        onClick = onOpenPendingList,
        tooltip = "Pending Transaksi",
        size = 48.dp,
        contentDescription = "Lihat daftar transaksi pending"
    )
    // This button and the next use hard-coded ARGB tints rather than theme colours, so they look
    // the same under any colour scheme.
    CustomIconButton(
        icon = Icons.Default.MoneyOff,
        onClick = onNavigateToKasKeluar,
        tooltip = "Kas Keluar",
        tint = Color(0xFFFF9800),
        size = 48.dp,
        contentDescription = "Buka form kas keluar"
    )
    CustomIconButton(
        icon = Icons.Default.AttachMoney,
        onClick = onNavigateToKasMasuk,
        tooltip = "Kas Masuk",
        tint = Color(0xFF4CAF50),
        size = 48.dp,
        contentDescription = "Buka form kas masuk"
    )
    // Toggle riwayat transaksi
    if (showHistory) {
        // Both branches call the same onToggleHistory callback and differ only in icon and labels,
        // so the caller must flip showHistory for the icon to change. Neither branch passes a
        // size, so these buttons use CustomIconButton's default size instead of 48.dp.
        CustomIconButton(
            icon = Icons.Default.AddCircle,
            onClick = onToggleHistory,
            tooltip = "Transaksi Baru",
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "Mulai transaksi baru"
        )
    } else {
        // button for show history transaction (portrait)
        CustomIconButton(
            icon = Icons.AutoMirrored.Filled.List,
            onClick = onToggleHistory,
            tooltip = "Riwayat",
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "Lihat riwayat transaksi"
        )
    }
}

/**
 * Keeps no local state. Every value shown comes from state, and every edit or click goes to
 * viewModel, so the screen changes only after the view model publishes a new state.
 */
@Composable
fun PenjualanPortraitContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    kodeFocusRequester: FocusRequester,
    qtyFocusRequester: FocusRequester,
    hargaFocusRequester: FocusRequester,
    discFocusRequester: FocusRequester,
    satuanFocusRequester: FocusRequester,
    customerFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    onShowScanner: () -> Unit,
    onShowCustomerScanner: () -> Unit
) {
    // Fills the available space inside 16.dp padding. The customer card below takes its title from
    // state.customerNama. Its expanded flag comes from state and is toggled through the view
    // model, so it is not remembered locally.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Kartu Pelanggan Portrait
        CommonExpandableCard(
            title = "Pelanggan: ${state.customerNama}",
            isExpanded = state.isCustomerInfoExpanded,
            onExpandChange = { viewModel.toggleCustomerInfo() },
            trailingContent = {
                CustomIconButton(
                    icon = Icons.Default.PersonAdd,
                    onClick = viewModel::openAddCustomer,
                    tooltip = "Tambah Pelanggan",
                    tint = MaterialTheme.colorScheme.primary,
                    size = 38.dp,
                    padding = 4.dp,
                    contentDescription = "Tambah pelanggan baru"
                )
            }
        ) {
            Column {
                // The field shows state.customerKode and passes each keystroke to
                // onCustomerKodeChange, so the text shown is whatever the view model stores. The
                // attached requester lets the caller move focus here.
                CustomInput(
                    value = state.customerKode,
                    onValueChange = viewModel::onCustomerKodeChange,
                    label = "Kode Pelanggan",
                    modifier = Modifier.fillMaxWidth().focusRequester(customerFocusRequester),
                    trailingIcon = {
                        Row(verticalAlignment = Alignment.Top) {
                            // Scanning is handed back to the caller through onShowCustomerScanner
                            // rather than to the view model.
                            CustomIconButton(
                                icon = Icons.Default.QrCode,
                                onClick = onShowCustomerScanner,
                                tooltip = "Scan barcode",
                                tint = MaterialTheme.colorScheme.primary,
                                contentDescription = "Scan barcode pelanggan"
                            )
                            // Searching for a customer goes through the view model, unlike
                            // scanning.
                            CustomIconButton(
                                icon = Icons.Default.Search,
                                onClick = viewModel::openFindCustomer,
                                tooltip = "Cari",
                                tint = MaterialTheme.colorScheme.primary,
                                contentDescription = "Cari pelanggan"
                            )
                        }
                    },
                    contentDescription = "Kode pelanggan"
                )
            }
        }

        // The input section that follows gets isWideScreen = false and every focus requester
        // except customerFocusRequester, which only the customer field above uses.
        Spacer(modifier = Modifier.height(12.dp))

        // Card Input Detail
        PenjualanInputSection(
            state = state,
            viewModel = viewModel,
            isWideScreen = false,
            kodeFocusRequester = kodeFocusRequester,
            qtyFocusRequester = qtyFocusRequester,
            hargaFocusRequester = hargaFocusRequester,
            discFocusRequester = discFocusRequester,
            satuanFocusRequester = satuanFocusRequester,
            cashFocusRequester = cashFocusRequester,
            onShowScanner = onShowScanner
        )

        // The cart list after this gap uses fillMaxSize, so it takes the height left over by the
        // sections above it. Edit and batch actions pass the tapped item to the view model, and
        // remove uses a method reference to removeCartItem.
        Spacer(modifier = Modifier.height(20.dp))

        // Daftar Belanjaan
        CartList(
            cartItems = state.cartItems,
            onRemove = viewModel::removeCartItem,
            onEdit = { viewModel.openEditItem(it) },
            onBatch = { viewModel.openBatchDialog(it) },
            modifier = Modifier.fillMaxSize()
        )
    }
}
