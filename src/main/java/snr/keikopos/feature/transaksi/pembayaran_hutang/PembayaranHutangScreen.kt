/*
 * Shows the debts owed to one supplier and records payments against them. The screen creates
 * PembayaranHutangViewModel, whose Compose-backed fields hold the supplier, its open purchases,
 * its payment history, the selected purchase and the form inputs. Picking a supplier in the search
 * sheet loads both lists, and picking a purchase prefills the amount with its remaining debt.
 * bayar writes the payment and the lowered debt inside one database transaction block and reloads.
 * Toasts flow from the view model's toastMessage to the snackbar, which clears the message after
 * showing it.
 */
package snr.keikopos.feature.transaksi.pembayaran_hutang

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.SupplierModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

/**
 * Pembayaran Hutang: pick a supplier, pick one of its purchases with debt left (sisa > 0), pay
 * part or all of it by Tunai or Transfer. Each payment is a row of table hutang and lowers the
 * purchase's sisa; its journal comes from Proses Jurnal.
 */
class PembayaranHutangViewModel(switcher: RepositorySwitcher, private val sessionManager: SessionManager) {
    /**
     * Works on the database object directly rather than through the switcher's repositories.
     */
    private val db = switcher.db

    /**
     * Set only by selectSupplier. While it is null, reload does nothing and both lists stay empty.
     */
    var supplier by mutableStateOf<SupplierModel?>(null)
        private set
    var openPurchases by mutableStateOf<List<BeliHeadEntity>>(emptyList())
        private set
    var history by mutableStateOf<List<HutangEntity>>(emptyList())
        private set
    /**
     * The purchase being paid. reload replaces it with its fresh copy or clears it.
     */
    var selected by mutableStateOf<BeliHeadEntity?>(null)
        private set
    /**
     * The amount as typed text; bayar parses it, so the field can hold formatted currency.
     */
    var jumlah by mutableStateOf("")
    /**
     * Payment method, "TUNAI" or "TRANSFER" as the dropdown offers; only "TRANSFER" needs a bank.
     */
    var metode by mutableStateOf("TUNAI")
    var bank by mutableStateOf("")
    var keterangan by mutableStateOf("")
    var toastMessage by mutableStateOf<String?>(null)
        private set
    var toastLevel by mutableStateOf(ToastLevel.Info)
        private set

    /**
     * A new supplier drops the previous selection before its purchases and history load.
     */
    fun selectSupplier(s: SupplierModel) {
        supplier = s
        selected = null
        reload()
    }

    /**
     * Prefills the full remaining debt as the amount; a null sisa shows as 0.
     */
    fun selectPurchase(head: BeliHeadEntity) {
        selected = head
        jumlah = formatCurrency(head.sisa ?: 0.0)
    }

    /**
     * Reloads both lists for the current supplier and swaps the selection for the reloaded
     * purchase with the same number, so its sisa is current. If that purchase is no longer among
     * the open ones, the selection becomes null.
     */
    private fun reload() {
        val kode = supplier?.kode ?: return
        openPurchases = db.beliDao().selectOpenHeadsBySupplier(kode)
        history = db.hutangDao().selectAllBySupplier(kode)
        selected = selected?.let { sel -> openPurchases.firstOrNull { it.noTrx == sel.noTrx } }
    }

    private fun toast(message: String, level: ToastLevel) {
        toastMessage = message
        toastLevel = level
    }

    fun consumeToast() { toastMessage = null }

    /** Saves the payment; refuses an amount of 0 or above the purchase's debt. */
    fun bayar(): Boolean {
        // Without a selected purchase, only a warning toast is shown and false is returned.
        val head = selected ?: return false.also { toast("Pilih transaksi pembelian", ToastLevel.Warning) }
        // Dots are dropped as thousand separators and a comma becomes the decimal point, so
        // "1.250.000" gives 1250000.0 and "12,5" gives 12.5. Text that still does not parse counts
        // as 0 and is refused.
        val amount = jumlah.replace(".", "").replace(',', '.').trim().toDoubleOrNull() ?: 0.0
        val sisa = head.sisa ?: 0.0
        // Allows 0.001 over the remaining debt to absorb floating-point rounding. With sisa
        // 50000.0, 50000.0005 passes but 50001 is refused.
        if (amount <= 0.0 || amount > sisa + 0.001) {
            toast("Jumlah bayar harus antara 1 dan ${formatCurrency(sisa)}", ToastLevel.Warning)
            return false
        }
        // A transfer needs a bank name; cash payments skip this check.
        if (metode == "TRANSFER" && bank.isBlank()) {
            toast("Isi bank untuk pembayaran transfer", ToastLevel.Warning)
            return false
        }
        // The payment number takes what follows the first '-' of a generated purchase-type number
        // and gets the prefix HT-.
        val noTrx = "HT-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.PEMBELIAN).substringAfter('-')
        val now = DateTimeUtils.getCurrentDateTimeString()
        // The payment row and the lowered sisa are both written inside one db.transaction block.
        db.transaction {
            // namaSupplier falls back to the chosen supplier's name. A blank bank or description
            // is stored as null, and a typed bank is stored whatever the method.
            db.hutangDao().upsert(
                HutangEntity(
                    id = noTrx, noTrx = noTrx, tanggal = now, noBeli = head.noTrx,
                    supplier = head.supplier, namaSupplier = head.namaSupplier ?: supplier?.nama,
                    bayar = amount, metodeBayar = metode, bank = bank.ifBlank { null },
                    keterangan = keterangan.ifBlank { null }, userId = sessionManager.userId,
                )
            )
            // The purchase copy keeps every other field. It gets the new remaining debt, floored
            // at 0 so the tolerated overpay cannot make it negative, and a fresh updatedAt.
            db.beliDao().upsertHead(head.copy(sisa = (sisa - amount).coerceAtLeast(0.0), updatedAt = System.currentTimeMillis()))
        }
        toast("Pembayaran $noTrx tersimpan", ToastLevel.Success)
        // Clears amount and description for the next payment while method and bank stay as they
        // were. The reload then refreshes sisa and the history.
        jumlah = ""
        keterangan = ""
        reload()
        return true
    }
}

@Composable
fun PembayaranHutangScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed on the switcher only, so a new switcher builds a new view model whose state starts
    // empty.
    val vm = remember(switcher) { PembayaranHutangViewModel(switcher, sessionManager) }
    var showCariSupplier by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message, so each new text is shown. consumeToast runs only after showSnackbar
    // returns, and the next message triggers the effect again.
    LaunchedEffect(vm.toastMessage) {
        vm.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.consumeToast()
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Pembayaran Hutang",
                subtitle = "Bayar hutang ke supplier",
                onBack = onBack,
                actions = ComposableSingletonsPembayaranHutangScreen.helpButtonAction
            )
            Row(
                Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                CommonSurfaceCard(Modifier.weight(0.5f).fillMaxSize()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Read-only: the supplier changes only through the search sheet that
                            // the button beside it opens.
                            CustomInput(
                                value = vm.supplier?.let { "${it.kode} - ${it.nama.orEmpty()}" } ?: "",
                                onValueChange = {},
                                readOnly = true,
                                label = "Supplier",
                                modifier = Modifier.weight(1f),
                                leadingIcon = ComposableSingletonsPembayaranHutangScreen.searchIconSmall
                            )
                            CustomIconButton(
                                icon = Icons.Default.Search,
                                onClick = { showCariSupplier = true },
                                contentDescription = "Cari supplier",
                                tooltip = "Cari"
                            )
                        }
                        Text("Hutang belum lunas", fontWeight = FontWeight.Bold)
                        // The empty notice appears only after a supplier is chosen, not on the
                        // blank start screen.
                        if (vm.supplier != null && vm.openPurchases.isEmpty()) {
                            Text("Tidak ada hutang", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Purchase numbers key the rows and also decide the highlight, since
                            // selected may be a different copy of the same purchase.
                            items(vm.openPurchases, key = { it.noTrx }) { head ->
                                val isSelected = vm.selected?.noTrx == head.noTrx
                                CommonSurfaceCard(
                                    modifier = Modifier.fillMaxWidth().clickable { vm.selectPurchase(head) },
                                    containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                                ) {
                                    Row(Modifier.padding(CommonUiDimens.spacingSm)) {
                                        Column(Modifier.weight(1f)) {
                                            Text(head.noTrx, fontWeight = FontWeight.Bold)
                                            Text("${formatDateTimeString(head.tanggal)} · Jatuh tempo ${formatDateTimeString(head.jTempo)}", style = MaterialTheme.typography.bodySmall)
                                        }
                                        Text("Sisa ${formatCurrency(head.sisa ?: 0.0)}", color = MaterialTheme.colorScheme.error)
                                    }
                                }
                            }
                        }
                    }
                }
                CommonSurfaceCard(Modifier.weight(0.5f).fillMaxSize()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text("Pembayaran ${vm.selected?.noTrx.orEmpty()}", fontWeight = FontWeight.Bold)
                        // Stores the raw text; validation waits for bayar.
                        CustomInput(value = vm.jumlah, onValueChange = { vm.jumlah = it }, label = "Jumlah Bayar", modifier = Modifier.fillMaxWidth())
                        CustomExposedDropdown(value = vm.metode, label = "Metode", options = listOf("TUNAI", "TRANSFER"), onValueChange = { vm.metode = it }, modifier = Modifier.fillMaxWidth())
                        // Switching back to TUNAI hides the bank field but keeps its text.
                        if (vm.metode == "TRANSFER") {
                            CustomInput(value = vm.bank, onValueChange = { vm.bank = it }, label = "Bank", modifier = Modifier.fillMaxWidth())
                        }
                        CustomInput(value = vm.keterangan, onValueChange = { vm.keterangan = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
                        // Enabled only while a purchase is selected. The Boolean from bayar is not
                        // used here, because feedback comes through the toast.
                        CustomButton(text = "Bayar", onClick = { vm.bayar() }, enabled = vm.selected != null, modifier = Modifier.fillMaxWidth())
                        Text("Riwayat pembayaran", fontWeight = FontWeight.Bold)
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            items(vm.history, key = { it.id }) { h ->
                                Row(Modifier.fillMaxWidth()) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${h.noTrx} · ${h.noBeli.orEmpty()}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                                        Text("${formatDateTimeString(h.tanggal)} · ${h.metodeBayar.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                                    }
                                    Text(formatCurrency(h.bayar ?: 0.0))
                                }
                            }
                        }
                    }
                }
            }
        }
        // The toast colour is read from the view model's toastLevel when the snackbar draws.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = vm.toastLevel)
        }
    }

    // Choosing a supplier loads its data and closes the sheet; dismissing leaves the current
    // supplier unchanged.
    CommonResponsiveSheet(visible = showCariSupplier, onDismiss = { showCariSupplier = false }, widthFraction = 0.6f) {
        CariSupplier(onClose = { showCariSupplier = false }) { s ->
            vm.selectSupplier(s)
            showCariSupplier = false
        }
    }
}
