/*
 * Receives payments against a customer's credit sales. The screen builds one view model per
 * repository switcher. Picking a customer in the search sheet calls selectCustomer, which loads
 * that customer's open sales and payment history. Clicking a sale calls selectSale, which targets
 * it and prefills the amount. The "Terima" button calls bayar, which checks the input, writes the
 * payment, lowers the sale's sisa and may add points inside one database transaction, then reloads
 * both lists. Messages travel through toastMessage: a LaunchedEffect shows each one in the
 * snackbar and then clears it with consumeToast.
 */
package snr.keikopos.feature.transaksi.penerimaan_piutang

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
import snr.keikopos.db.entities.JualHeadEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.feature.shared.CariCustomer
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
import snr.keikopos.models.CustomerModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils

/**
 * Penerimaan Piutang: pick a customer, pick one of its sales with a receivable left (sisa > 0),
 * receive part or all of it by Tunai or Transfer. Each payment is a row of table piutang, lowers
 * the sale's sisa (lunas once nothing is left) and, paid in cash, adds loyalty points; its journal
 * comes from Proses Jurnal.
 */
class PenerimaanPiutangViewModel(switcher: RepositorySwitcher, private val sessionManager: SessionManager) {
    /**
     * The database is taken from the switcher once, at construction; the screen keys its remember
     * on the switcher, so a different switcher gives a new view model and a new db.
     */
    private val db = switcher.db

    /**
     * Null until a customer is picked; while null, reload returns at once, so both lists stay
     * empty.
     */
    var customer by mutableStateOf<CustomerModel?>(null)
        private set
    /**
     * Replaced by each reload; the screen shows "Tidak ada piutang" only when a customer is chosen
     * and this list is empty.
     */
    var openSales by mutableStateOf<List<JualHeadEntity>>(emptyList())
        private set
    var history by mutableStateOf<List<PiutangEntity>>(emptyList())
        private set
    /**
     * The sale a payment goes against; bayar refuses while this is null, and the screen disables
     * "Terima" in that case.
     */
    var selected by mutableStateOf<JualHeadEntity?>(null)
        private set
    /**
     * Raw text as typed or prefilled; bayar parses it, treating dots as thousands separators and a
     * comma as the decimal mark.
     */
    var jumlah by mutableStateOf("")
    /**
     * Compared as exact strings ("TUNAI", "TRANSFER") both here and in the screen, so the dropdown
     * options must match these literals.
     */
    var metode by mutableStateOf("TUNAI")
    var bank by mutableStateOf("")
    var keterangan by mutableStateOf("")
    /**
     * Set by toast and cleared by consumeToast once the snackbar is done, so the same text can be
     * shown again later.
     */
    var toastMessage by mutableStateOf<String?>(null)
        private set
    var toastLevel by mutableStateOf(ToastLevel.Info)
        private set

    /**
     * The old selection is dropped before reloading so a sale of the previous customer cannot stay
     * the payment target.
     */
    fun selectCustomer(c: CustomerModel) {
        customer = c
        selected = null
        reload()
    }

    /**
     * Prefills the full remaining sisa, so paying it off is the default; bayar's parser reads this
     * formatted value back.
     */
    fun selectSale(head: JualHeadEntity) {
        selected = head
        jumlah = formatCurrency(head.sisa ?: 0.0)
    }

    /**
     * Does nothing without a customer. Otherwise it refreshes the open sales and the history, then
     * rematches the selection.
     */
    private fun reload() {
        val kode = customer?.kode ?: return
        openSales = db.jualDao().selectOpenHeadsByCustomer(kode)
        history = db.piutangDao().selectAllByCustomer(kode)
        // Matched by noTrx so the selection points at the fresh row with the current sisa; a sale
        // that is no longer in openSales leaves nothing selected.
        selected = selected?.let { sel -> openSales.firstOrNull { it.noTrx == sel.noTrx } }
    }

    /**
     * Message and level are set together because the snackbar reads the level at display time.
     */
    private fun toast(message: String, level: ToastLevel) {
        toastMessage = message
        toastLevel = level
    }

    fun consumeToast() { toastMessage = null }

    /** Saves the payment; refuses an amount of 0 or above the sale's receivable. */
    fun bayar(): Boolean {
        // With no sale selected, bayar warns and returns false without touching the database.
        val head = selected ?: return false.also { toast("Pilih transaksi penjualan", ToastLevel.Warning) }
        // E.g. "1.500.000,50" becomes "1500000,50", then "1500000.50", which gives 1500000.5; text
        // that does not parse becomes 0 and is refused below.
        val amount = jumlah.replace(".", "").replace(',', '.').trim().toDoubleOrNull() ?: 0.0
        val sisa = head.sisa ?: 0.0
        // The 0.001 margin absorbs floating rounding, so paying exactly the displayed sisa passes;
        // the message says 1, but the check only needs an amount above 0.
        if (amount <= 0.0 || amount > sisa + 0.001) {
            toast("Jumlah bayar harus antara 1 dan ${formatCurrency(sisa)}", ToastLevel.Warning)
            return false
        }
        // A transfer needs a bank name; a cash payment does not.
        if (metode == "TRANSFER" && bank.isBlank()) {
            toast("Isi bank untuk pembayaran transfer", ToastLevel.Warning)
            return false
        }
        // Borrows a sales transaction number and keeps only the part after its first '-' behind a
        // "PT-" prefix; e.g. a generated "AB-0001" gives "PT-0001".
        val noTrx = "PT-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.PENJUALAN).substringAfter('-')
        val now = DateTimeUtils.getCurrentDateTimeString()
        // The payment row, the sale update and any points are written in one transaction, so they
        // are stored together.
        db.transaction {
            // The same number serves as both id and noTrx of the payment row; noJual links it to
            // the sale.
            db.piutangDao().upsert(
                PiutangEntity(
                    id = noTrx, noTrx = noTrx, tanggal = now, noJual = head.noTrx,
                    customer = head.customer, namaCustomer = head.namaCustomer ?: customer?.nama,
                    bayar = amount, metodeBayar = metode, bank = bank.ifBlank { null },
                    keterangan = keterangan.ifBlank { null }, userId = sessionManager.userId,
                )
            )
            // The remainder is clamped at zero. E.g. sisa 500000 and a payment of 200000 leave
            // 300000 with lunas unchanged; a payment of 500000 leaves 0 and sets lunas to 1.
            val left = (sisa - amount).coerceAtLeast(0.0)
            db.jualDao().upsertHead(head.copy(sisa = left, lunas = if (left <= 0.001) 1 else head.lunas))
            // Cash payments earn points like a cash sale: one point per whole pointKonversi.
            val member = head.customer?.let { db.customerDao().selectByKode(it) }
            // Points need a cash payment, a stored customer that is not "000" and has no nonPoint
            // flag of 1, and konversi above 0, which also keeps the division valid. E.g. 250000
            // with konversi 100000 gives floor(2.5) = 2 points.
            val konversi = sessionManager.pointKonversi
            if (metode == "TUNAI" && member != null && member.kode != "000" && (member.nonPoint ?: 0) != 1 && konversi > 0) {
                val poin = Math.floor(amount / konversi)
                if (poin > 0) db.customerDao().upsert(member.copy(point = (member.point ?: 0.0) + poin))
            }
        }
        // After the commit, amount and note are cleared while metode and bank are kept; reload
        // then refreshes sisa, the history and the selection.
        toast("Pembayaran $noTrx tersimpan", ToastLevel.Success)
        jumlah = ""
        keterangan = ""
        reload()
        return true
    }
}

@Composable
fun PenerimaanPiutangScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    // Keyed on the switcher only, so a change of session manager alone does not rebuild the view
    // model.
    val vm = remember(switcher) { PenerimaanPiutangViewModel(switcher, sessionManager) }
    var showCariCustomer by remember { mutableStateOf(false) }
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on the message: each new text restarts the effect. showSnackbar suspends until the
    // snackbar is dismissed, and only then is the message cleared.
    LaunchedEffect(vm.toastMessage) {
        vm.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            vm.consumeToast()
        }
    }

    // A Box lets the snackbar host sit over the two panels at the bottom.
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Penerimaan Piutang",
                subtitle = "Terima pembayaran piutang customer",
                onBack = onBack,
                actions = `ComposableSingletons$PenerimaanPiutangScreenKt`.`lambda$1977346650`
            )
            Row(
                Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
            ) {
                CommonSurfaceCard(Modifier.weight(0.5f).fillMaxSize()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Read-only: the customer changes only through the search sheet.
                            CustomInput(
                                value = vm.customer?.let { "${it.kode} - ${it.nama}" } ?: "",
                                onValueChange = {},
                                readOnly = true,
                                label = "Customer",
                                modifier = Modifier.weight(1f),
                                leadingIcon = `ComposableSingletons$PenerimaanPiutangScreenKt`.`lambda$-16959653`
                            )
                            CustomIconButton(
                                icon = Icons.Default.Search,
                                onClick = { showCariCustomer = true },
                                contentDescription = "Cari customer",
                                tooltip = "Cari"
                            )
                        }
                        Text("Piutang belum lunas", fontWeight = FontWeight.Bold)
                        if (vm.customer != null && vm.openSales.isEmpty()) {
                            Text("Tidak ada piutang", color = MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            // Rows are keyed by noTrx so they keep their identity across reloads.
                            items(vm.openSales, key = { it.noTrx }) { head ->
                                val isSelected = vm.selected?.noTrx == head.noTrx
                                CommonSurfaceCard(
                                    modifier = Modifier.fillMaxWidth().clickable { vm.selectSale(head) },
                                    containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface
                                ) {
                                    Row(Modifier.padding(CommonUiDimens.spacingSm)) {
                                        Column(Modifier.weight(1f)) {
                                            Text(head.noTrx, fontWeight = FontWeight.Bold)
                                            Text("${formatDateTimeString(head.tanggal)} · Total ${formatCurrency(head.total)}", style = MaterialTheme.typography.bodySmall)
                                        }
                                        // A sale with a null sisa shows 0.
                                        Text("Sisa ${formatCurrency(head.sisa ?: 0.0)}", color = MaterialTheme.colorScheme.error)
                                    }
                                }
                            }
                        }
                    }
                }
                CommonSurfaceCard(Modifier.weight(0.5f).fillMaxSize()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Text("Penerimaan ${vm.selected?.noTrx.orEmpty()}", fontWeight = FontWeight.Bold)
                        CustomInput(value = vm.jumlah, onValueChange = { vm.jumlah = it }, label = "Jumlah Bayar", modifier = Modifier.fillMaxWidth())
                        CustomExposedDropdown(value = vm.metode, label = "Metode", options = listOf("TUNAI", "TRANSFER"), onValueChange = { vm.metode = it }, modifier = Modifier.fillMaxWidth())
                        // The bank field appears only for TRANSFER, the one method for which bayar
                        // requires it.
                        if (vm.metode == "TRANSFER") {
                            CustomInput(value = vm.bank, onValueChange = { vm.bank = it }, label = "Bank", modifier = Modifier.fillMaxWidth())
                        }
                        CustomInput(value = vm.keterangan, onValueChange = { vm.keterangan = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
                        // bayar's Boolean result is ignored here; the toast is the only feedback.
                        CustomButton(text = "Terima", onClick = { vm.bayar() }, enabled = vm.selected != null, modifier = Modifier.fillMaxWidth())
                        Text("Riwayat pembayaran", fontWeight = FontWeight.Bold)
                        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                            items(vm.history, key = { it.id }) { h ->
                                Row(Modifier.fillMaxWidth()) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${h.noTrx} · ${h.noJual.orEmpty()}", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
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
        // The level is read from the view model when each snackbar is drawn.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = vm.toastLevel)
        }
    }

    // Choosing a customer both selects it in the view model and closes the sheet.
    CommonResponsiveSheet(visible = showCariCustomer, onDismiss = { showCariCustomer = false }, widthFraction = 0.6f) {
        CariCustomer(onClose = { showCariCustomer = false }) { c ->
            vm.selectCustomer(c)
            showCariCustomer = false
        }
    }
}
