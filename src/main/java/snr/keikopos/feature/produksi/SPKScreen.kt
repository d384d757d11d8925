/*
 * Runs the production-order (SPK) screen: it lists orders, creates new ones from a dialog, moves
 * each one from OPEN to IN_PROGRESS to COMPLETED, and edits the overhead costs of one order at a
 * time. Orders are read through ProductionOrderRepository on Dispatchers.IO into the screen's
 * `orders` state, and loadData runs again after each write so the list stays current. The overhead
 * editor keeps its state in MutableState holders (rows, last-added id, the order being edited)
 * that SPKScreen creates and the row helpers change. The saved overhead is part of the unit HPP
 * that advanceSpk works out when an order completes.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ProductionMaterialUseEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.db.entities.ProductionOverheadCostEntity
import snr.keikopos.db.entities.ProductionResultEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatQty
import snr.keikopos.shared.repository.ProductionOrderRepository
import snr.keikopos.util.DateTimeUtils

/** One editable overhead row; biaya is the field text. */
data class OverheadItem(
    val id: String = "OVH-" + java.util.UUID.randomUUID().toString(),
    val nama: String = "",
    val biaya: String = "",
    val kodeAkunBayar: String? = null,
)

// ── Overhead row helpers (used by SpkOverheadSection) ──

internal fun newOverheadRow(items: MutableState<List<OverheadItem>>, lastAdded: MutableState<String>): () -> Unit = {
    val row = OverheadItem()
    items.value = items.value + row
    lastAdded.value = row.id
}

/** Focuses the row just added, once. */
internal fun focusOverheadRow(item: OverheadItem, focus: FocusRequester, lastAdded: MutableState<String>) {
    // The row is focused only in the composition that first sees it. Clearing the id means later
    // recompositions never focus it again. runCatching stops any exception from requestFocus, and
    // the id is cleared even when focusing fails, so there is no retry.
    if (lastAdded.value == item.id) {
        runCatching { focus.requestFocus() }
        lastAdded.value = ""
    }
}

/**
 * Returns the row's name callback. The list is copied and row idx is replaced with a copy of the
 * captured item, so the other fields come from that snapshot. The idx < size guard does nothing if
 * the list has since become shorter.
 */
internal fun renameOverheadRow(items: MutableState<List<OverheadItem>>, idx: Int, item: OverheadItem): (String) -> Unit = { v ->
    items.value = items.value.toMutableList().also { if (idx < it.size) it[idx] = item.copy(nama = v) }
}

/**
 * Only digits are kept, so typing "1.500,75" stores "150075". Separators and decimals never reach
 * the field, and the amount is always a whole number of digits or empty.
 */
internal fun changeOverheadBiaya(items: MutableState<List<OverheadItem>>, idx: Int, item: OverheadItem): (String) -> Unit = { v ->
    val digits = v.filter { it.isDigit() }
    items.value = items.value.toMutableList().also { if (idx < it.size) it[idx] = item.copy(biaya = digits) }
}

/**
 * Replaces the whole account list with a fresh read on Dispatchers.IO. The caller must be in a
 * coroutine.
 */
internal suspend fun loadAkunList(allAkun: MutableState<List<AkunEntity>>) {
    allAkun.value = withContext(Dispatchers.IO) { DatabaseHelper.database.akunDao().selectAllList() }
}

/**
 * Returns a callback that flips the dropdown open or closed each time it is called.
 */
internal fun toggleSumberExpanded(expanded: MutableState<Boolean>): () -> Unit = { expanded.value = !expanded.value }

/**
 * Emits one menu entry per loaded account. It is an extension on ColumnScope so that it can be
 * called from column content such as a dropdown menu's body.
 */
@Composable
internal fun ColumnScope.pilihAkunMenu(
    allAkun: MutableState<List<AkunEntity>>,
    idx: Int,
    item: OverheadItem,
    expanded: MutableState<Boolean>,
    items: MutableState<List<OverheadItem>>,
) {
    // Choosing an account sets that account code on row idx, which is skipped if the row is gone,
    // and then closes the menu. An empty account list shows no entries.
    allAkun.value.forEach { akun ->
        DropdownMenuItem(
            text = { Text("${akun.kodeAkun} ${akun.nama}") },
            onClick = {
                items.value = items.value.toMutableList().also { if (idx < it.size) it[idx] = item.copy(kodeAkunBayar = akun.kodeAkun) }
                expanded.value = false
            }
        )
    }
}

/**
 * Removes by position and keeps the order of the other rows. An idx that is out of range leaves
 * the list unchanged.
 */
internal fun removeOverheadRow(items: MutableState<List<OverheadItem>>, idx: Int): () -> Unit = {
    items.value = items.value.filterIndexed { i, _ -> i != idx }
}

/** Saves the filled overhead rows of the SPK being edited; a row needs a name, an amount and an account. */
internal fun simpanOverhead(
    scope: CoroutineScope,
    overheadDao: ProductionOverheadCostDao,
    spkRepo: ProductionOrderRepository,
    loadData: suspend () -> Unit,
    snackbarHostState: SnackbarHostState,
    items: MutableState<List<OverheadItem>>,
    editOverheadItem: MutableState<ProductionOrderEntity?>,
    showAddOverhead: MutableState<Boolean>,
    toastLevel: MutableState<ToastLevel>,
): () -> Unit = {
    scope.launch {
        // With no order open in the editor there is nothing to save, and the coroutine ends
        // without a message.
        val order = editOverheadItem.value ?: return@launch
        // Rows whose name and amount are both blank are dropped as empty placeholders, so a
        // freshly added blank row does not block saving.
        val rows = items.value.filter { it.nama.isNotBlank() || it.biaya.isNotBlank() }
        // A kept row is invalid when its name is blank, its amount does not parse or is not above
        // zero, or it has no account. For example, name "Listrik" with amount "" survives the
        // filter, parses to 0.0 and is flagged.
        val invalid = rows.firstOrNull { it.nama.isBlank() || (it.biaya.toDoubleOrNull() ?: 0.0) <= 0.0 || it.kodeAkunBayar.isNullOrBlank() }
        // One invalid row stops the whole save before anything is written, and the editor stays
        // open.
        if (invalid != null) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Lengkapi nama, biaya dan akun setiap baris overhead")
            return@launch
        }
        // The rows are written on Dispatchers.IO. Each entity reuses the row id, so rows loaded
        // from the database keep their ids.
        withContext(Dispatchers.IO) {
            spkRepo.saveOverheadCosts(order.noSpk, rows.map {
                ProductionOverheadCostEntity(id = it.id, noSpk = order.noSpk, nama = it.nama.trim(), biaya = it.biaya.toDouble(), kodeAkunBayar = it.kodeAkunBayar)
            })
        }
        // Reads the stored rows for this SPK back. If the stored count differs from the number of
        // rows just saved, an IllegalStateException is thrown before the editor closes. This read
        // runs in the scope's own context, not inside withContext(Dispatchers.IO).
        check(overheadDao.selectByNoSpk(order.noSpk).size == rows.size)
        // Closing the editor and reloading orders happens only after a save that passed the count
        // check.
        editOverheadItem.value = null
        showAddOverhead.value = false
        loadData()
        toastLevel.value = ToastLevel.Success
        snackbarHostState.showSnackbar("Biaya overhead ${order.noSpk} tersimpan")
    }
}

// ── Production logic ──

/** New SPK for [kodeProduk]; refused without a product, a BOM or a positive quantity. */
fun createSpk(db: KeikoDatabase, kodeProduk: String, qty: Double, lokasi: String, keterangan: String?): String {
    // The code is trimmed before lookup. The checks run in order: product, then quantity, then
    // BOM. An unknown product with qty 0 reports only the product error.
    val barang = db.barangDao().selectByKode(kodeProduk.trim()) ?: throw IllegalArgumentException("Produk $kodeProduk tidak ditemukan")
    // require throws IllegalArgumentException, which the dialog shows as its warning text.
    require(qty > 0.0) { "Qty target harus lebih dari 0" }
    // The BOM is looked up by the product's stored code, not by the raw input.
    require(db.billOfMaterialsDao().selectByProduk(barang.kode).isNotEmpty()) { "Produk ${barang.kode} belum memiliki BOM" }
    // Keeps whatever follows the first '-' of the generated transaction number and prefixes it
    // with "SPK-". If the generated number has no '-', substringAfter returns all of it.
    val noSpk = "SPK-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.PEMBELIAN).substringAfter('-')
    // The SPK number is used as both id and noSpk. A new order always starts as "OPEN" and is
    // stamped with the current time.
    ProductionOrderRepository(db).saveOrder(
        ProductionOrderEntity(
            id = noSpk, noSpk = noSpk, tanggal = DateTimeUtils.getCurrentDateTimeString(), kodeProduk = barang.kode,
            namaProduk = barang.nama, qtyTarget = qty, lokasi = lokasi, status = "OPEN", keterangan = keterangan,
        )
    )
    // The number is returned so the caller can show it in its toast.
    return noSpk
}

/**
 * Moves an SPK on: OPEN -> IN_PROGRESS; IN_PROGRESS -> COMPLETED, which uses the BOM materials
 * (qty per unit x target) and adds the product, with the HPP of materials plus overhead per unit.
 */
fun advanceSpk(db: KeikoDatabase, order: ProductionOrderEntity): String {
    val repo = ProductionOrderRepository(db)
    // Status strings are matched exactly. COMPLETED or any other value throws, and the screen
    // shows the message as a Danger toast.
    return when (order.status) {
        "OPEN" -> { repo.updateStatus(order.id, "IN_PROGRESS"); "IN_PROGRESS" }
        "IN_PROGRESS" -> {
            // One timestamp is shared by every material row and by the result row.
            val now = DateTimeUtils.getCurrentDateTimeString()
            // One material-use row is made per BOM line, with qty = BOM qty per unit × target. For
            // example, 0.25 × 40 = 10. The HPP is the material's current HPP, or 0.0 if the
            // material is not found.
            val materials = db.billOfMaterialsDao().selectByProduk(order.kodeProduk).map { bom ->
                val hpp = db.barangDao().selectByKode(bom.kodeBahan)?.hpp ?: 0.0
                ProductionMaterialUseEntity(
                    id = "${order.noSpk}-${bom.kodeBahan}", tanggal = now, kodeBarang = bom.kodeBahan, varianId = bom.varianId,
                    qty = bom.qty * order.qtyTarget, hpp = hpp, lokasi = order.lokasi,
                )
            }
            // The total of this SPK's saved overhead rows, or 0.0 when there are none.
            val overhead = repo.getOverheadCosts(order.noSpk).sumOf { it.biaya }
            // Unit HPP = (Σ qty × HPP of materials + overhead) / target. For example, 10 × 2000 +
            // 5000 = 25000, and 25000 / 40 = 625. createSpk only accepts a target above 0.
            val hppUnit = (materials.sumOf { it.qty * it.hpp } + overhead) / order.qtyTarget
            // A single result row adds the full target quantity of the product at the unit HPP
            // just computed.
            val result = ProductionResultEntity(
                id = "${order.noSpk}-${order.kodeProduk}", tanggal = now, kodeBarang = order.kodeProduk, varianId = order.varianId,
                qty = order.qtyTarget, hpp = hppUnit, lokasi = order.lokasi,
            )
            // The production rows and the COMPLETED status are written in one db.transaction. The
            // OPEN to IN_PROGRESS step is a single update with no transaction.
            db.transaction {
                repo.saveProduction(order.noSpk, materials, listOf(result))
                repo.updateStatus(order.id, "COMPLETED")
            }
            "COMPLETED"
        }
        else -> throw IllegalStateException("SPK ${order.noSpk} sudah selesai")
    }
}

@Composable
fun SPKScreen(onBack: () -> Unit) {
    val db = DatabaseHelper.database
    val sessionManager = LocalSessionManager.current
    // Screen labels are chosen by the current company's business type, which may be null.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val spkRepo = remember { ProductionOrderRepository(db) }
    // The orders shown. Only loadData replaces this list.
    var orders by remember { mutableStateOf<List<ProductionOrderEntity>>(emptyList()) }
    var showForm by remember { mutableStateOf(false) }
    // The overhead rows being edited. They are shared with SpkOverheadSection and the row helpers.
    val overheadItems = remember { mutableStateOf<List<OverheadItem>>(emptyList()) }
    // Id of the row added most recently, which focusOverheadRow focuses once and then clears.
    val lastAddedOverhead = remember { mutableStateOf("") }
    // The order whose overhead editor is open, or null. Because it holds one order, at most one
    // editor is open.
    val editOverheadItem = remember { mutableStateOf<ProductionOrderEntity?>(null) }
    val showAddOverhead = remember { mutableStateOf(false) }

    // Reads every order on Dispatchers.IO and replaces the list. It is also passed to the overhead
    // editor so that saving refreshes the list.
    val loadData: suspend () -> Unit = { orders = withContext(Dispatchers.IO) { spkRepo.getAllOrders() } }
    // Keyed on Unit, so the first load runs once when the screen enters composition.
    LaunchedEffect(Unit) { loadData() }
    // The level is set before the snackbar is launched because the host reads toastLevel when it
    // draws. Each toast runs in its own coroutine.
    fun toast(msg: String, level: ToastLevel) {
        toastLevel.value = level
        scope.launch { snackbarHostState.showSnackbar(msg) }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = labels.topBarTitle,
                subtitle = labels.subtitle,
                onBack = onBack,
                actions = { CustomIconButton(icon = Icons.Default.Add, onClick = { showForm = true }, contentDescription = "Tambah ${labels.spk}", tooltip = "Tambah") }
            )
            if (orders.isEmpty()) {
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { Text("Belum ada ${labels.spk}", color = MaterialTheme.colorScheme.onSurfaceVariant) }
            }
            LazyColumn(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keying rows by order id keeps each row's editor visibility with its order when
                // the list is reloaded.
                items(orders, key = { it.id }) { item ->
                    CommonSurfaceCard(Modifier.fillMaxWidth()) {
                        Row(Modifier.padding(CommonUiDimens.spacingSm), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("${item.noSpk} · ${item.status}", fontWeight = FontWeight.Bold)
                                Text("${item.kodeProduk} ${item.namaProduk.orEmpty()} · Qty ${formatQty(item.qtyTarget)} · ${formatDateTimeString(item.tanggal)}", style = MaterialTheme.typography.bodySmall)
                            }
                            CustomOutlinedButton(text = labels.biayaProduksi, onClick = {
                                if (editOverheadItem.value?.id == item.id) {
                                    editOverheadItem.value = null
                                } else {
                                    // Opening another order replaces the rows with that order's
                                    // stored costs, so unsaved rows of the previous order are
                                    // discarded. Any '.' in formatCurrency's text is removed to
                                    // match the digits-only field.
                                    overheadItems.value = spkRepo.getOverheadCosts(item.noSpk).map { OverheadItem(it.id, it.nama, formatCurrency(it.biaya).replace(".", ""), it.kodeAkunBayar) }
                                    editOverheadItem.value = item
                                }
                            })
                            // Completed orders show no action button. OPEN shows "Mulai" and
                            // IN_PROGRESS shows "Selesai".
                            if (item.status != "COMPLETED") {
                                CustomButton(
                                    text = if (item.status == "OPEN") "Mulai" else "Selesai",
                                    onClick = {
                                        scope.launch {
                                            try {
                                                // advanceSpk runs on Dispatchers.IO. Any exception
                                                // it throws, such as for an already completed order,
                                                // becomes a Danger toast with the exception's
                                                // message, or "Gagal" when there is none.
                                                val status = withContext(Dispatchers.IO) { advanceSpk(db, item) }
                                                loadData()
                                                toast("${item.noSpk}: $status", ToastLevel.Success)
                                            } catch (e: Exception) {
                                                toast(e.message ?: "Gagal", ToastLevel.Danger)
                                            }
                                        }
                                    }
                                )
                            }
                        }
                        // The editor is shown only under the order held in editOverheadItem.
                        AnimatedVisibility(visible = editOverheadItem.value?.id == item.id) {
                            // What SpkOverheadSection returns is called with AnimatedVisibility's
                            // content scope.
                            SpkOverheadSection(
                                item, overheadItems, lastAddedOverhead, scope, db.productionOverheadCostDao(), spkRepo, loadData,
                                snackbarHostState, editOverheadItem, showAddOverhead, toastLevel
                            )(this)
                        }
                    }
                }
            }
        }
        // The snackbar is styled with the level set by the most recent toast.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data -> CustomToastSnackbar(data = data, level = toastLevel.value) }
    }

    // The fields are remembered inside this branch, so they reset each time the dialog opens.
    if (showForm) {
        var kode by remember { mutableStateOf("") }
        var qty by remember { mutableStateOf("") }
        var ket by remember { mutableStateOf("") }
        CustomDialog(
            title = "Tambah ${labels.spk}",
            confirmText = "Simpan",
            onConfirm = {
                try {
                    // A comma is read as a decimal point, so "1,5" becomes 1.5, and text that does
                    // not parse becomes 0.0, which createSpk rejects. Location falls back to "TK",
                    // and a blank note is stored as null.
                    val no = createSpk(db, kode, qty.replace(',', '.').toDoubleOrNull() ?: 0.0, sessionManager.lokasi ?: "TK", ket.ifBlank { null })
                    // On success the dialog closes, the list reloads and the new number is shown.
                    // On an exception the dialog stays open with a warning.
                    showForm = false
                    scope.launch { loadData() }
                    toast("$no dibuat", ToastLevel.Success)
                } catch (e: Exception) {
                    toast(e.message ?: "Gagal", ToastLevel.Warning)
                }
            },
            onDismiss = { showForm = false },
        ) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                CustomInput(value = kode, onValueChange = { kode = it }, label = "Kode Produk", modifier = Modifier.fillMaxWidth(), leadingIcon = ComposableSingletonsSPKScreen.searchLeadingIcon)
                CustomInput(value = qty, onValueChange = { qty = it }, label = "Qty Target", modifier = Modifier.fillMaxWidth())
                CustomInput(value = ket, onValueChange = { ket = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/** Voyager screen that shows the SPK screen full screen; back pops it. */
class SPKFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws if the screen is shown without a Voyager navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen off the navigator.
                SPKScreen(onBack = { navigator.pop() })
            }
        }
    }
}
