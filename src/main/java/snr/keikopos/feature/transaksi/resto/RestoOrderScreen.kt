/*
 * Runs the restaurant ordering screen, keeping every open order's cart in one snapshot map keyed
 * by a table id or a Take Away / Delivery slot id. Tables, menu, banks and stored carts load once
 * when the screen first composes. The current key comes from the selected table, or else the
 * selected slot, and the cart, subtotal, tax and header label are derived from it on each
 * recomposition. Menu taps go through addItem and cart edits through setCart. The action buttons
 * pass the cart to kitchen printing, bill printing, or the split, merge and payment dialogs, each
 * shown while its own boolean state is true. An effect keyed on the number of non-empty carts
 * reloads table statuses and drops an emptied slot.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material.icons.filled.RestaurantMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangRestoranDao
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.feature.transaksi.resto.ui.GabungBillDialog
import snr.keikopos.feature.transaksi.resto.ui.MejaBarItemContent
import snr.keikopos.feature.transaksi.resto.ui.OrderSlotBarItem
import snr.keikopos.feature.transaksi.resto.ui.PaymentDialog
import snr.keikopos.feature.transaksi.resto.ui.SplitBillDialog
import snr.keikopos.feature.transaksi.resto.ui.SummaryRow
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.util.BackHandler

/**
 * Order restoran per meja (F&B): meja bar + slot Take Away / Delivery, menu per kategori, keranjang
 * per meja (disimpan di resto_cart), kirim dapur, cetak bill, bayar, split dan gabung bill, riwayat.
 */
@Composable
fun RestoOrderScreen(onBack: () -> Unit) {
    // The system back action calls the same onBack as the top bar, so both ways out leave the
    // screen the same way.
    BackHandler { onBack() }
    val sessionManager = LocalSessionManager.current
    val db = remember { DatabaseHelper.database }
    val mejaDao = remember { db.mejaDao() }
    val restoCartDao = remember { db.restoCartDao() }
    val barangRestoranDao = remember { db.barangRestoranDao() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Level of the next toast. submitRestoOrder receives this state, and every snackbar on this
    // screen is drawn with whatever level it holds at that moment.
    val snackbarLevel = remember { mutableStateOf(ToastLevel.Info) }

    // These lists are filled by the load effect below; until then the screen shows no tables and
    // no menu.
    val listMeja = remember { mutableStateOf<List<MejaEntity>>(emptyList()) }
    val listMenu = remember { mutableStateOf<List<BarangEntity>>(emptyList()) }
    val bankList = remember { mutableStateOf<List<String>>(emptyList()) }
    // Holds one cart per table id or slot id (TA-n / DL-n). It is a snapshot map, so reads such as
    // currentItems recompose when an entry changes.
    val cartPerMeja = remember { mutableStateMapOf<String, List<CartItem>>() }
    val selectedMeja = remember { mutableStateOf<MejaEntity?>(null) }
    val tipeOrder = remember { mutableStateOf("DINE_IN") }
    // Id of the selected Take Away / Delivery slot, empty when none is selected. A selected table
    // takes precedence over it in currentMejaId.
    val selectedSlotId = remember { mutableStateOf("") }
    // Next number for a new slot, shared by the TA and DL prefixes; it is recomputed from the
    // stored carts after loading.
    val nextOrderNum = remember { mutableIntStateOf(1) }
    val orderSlots = remember { mutableStateOf<List<OrderSlot>>(emptyList()) }
    // The waiter name starts as the session user name and can be edited. It feeds the subtitle,
    // the kitchen print and the payment.
    val namaPelayan = remember { mutableStateOf(sessionManager.userName ?: "") }
    val customerKode = remember { mutableStateOf("") }
    val customerNama = remember { mutableStateOf("") }
    val taxConfig = remember { mutableStateOf(RestoTaxConfig()) }
    // Marks that the bill of the current order was printed; it is reset whenever another table or
    // slot is chosen.
    val billPrinted = remember { mutableStateOf(false) }
    // The pendingGabung states carry a merged bill from the merge dialog to the payment dialog.
    // Non-empty items make the payment a merged one.
    val pendingGabungItems = remember { mutableStateOf<List<CartItem>>(emptyList()) }
    val pendingGabungSelectedIds = remember { mutableStateOf<Set<String>>(emptySet()) }
    val pendingGabungTax = remember { mutableStateOf<TaxResult?>(null) }
    // Semua is the no-filter category, and it also heads the category row.
    val selectedKategori = remember { mutableStateOf("Semua") }
    val searchMenu = remember { mutableStateOf("") }
    val searchMeja = remember { mutableStateOf("") }
    val showPayment = remember { mutableStateOf(false) }
    val showSplit = remember { mutableStateOf(false) }
    val showGabung = remember { mutableStateOf(false) }
    val showHistory = remember { mutableStateOf(false) }
    // Counts the equal-share split payments made on the current cart. It is reset on a table or
    // slot change and when the cart is cleared.
    val splitRataPaid = remember { mutableIntStateOf(0) }
    // Holds the index into currentItems and the note text being edited; null closes the note
    // sheet.
    val noteEdit = remember { mutableStateOf<Pair<Int, String>?>(null) }
    // Holds today's orders, filled when the history button is pressed.
    val historyList = remember { mutableStateOf<List<RestoHistoryItem>>(emptyList()) }
    val historyDetailNoTrx = remember { mutableStateOf("") }
    val historyDetailItems = remember { mutableStateOf<List<HistoryDetailItem>>(emptyList()) }
    val showHistoryDetail = remember { mutableStateOf(false) }

    // Re-reads all tables and replaces the selected table with its fresh copy, so status changes
    // show on screen. If the selected table is no longer present, the selection is cleared.
    fun refreshMeja() {
        listMeja.value = mejaDao.getAll()
        selectedMeja.value = selectedMeja.value?.let { sel -> listMeja.value.firstOrNull { it.id == sel.id } }
    }

    // Tables, menu, banks and the stored carts; carts not of a table are Take Away / Delivery slots.
    LaunchedEffect(Unit) {
        // One try covers every load, so a failure in any step skips the later steps and only shows
        // a snackbar.
        try {
            listMeja.value = mejaDao.getAll()
            listMenu.value = db.barangDao().selectAll()
            // Collects the bank names of the EDC devices, without blanks or duplicates, for the
            // payment dialog.
            bankList.value = db.edcDao().selectAllList().mapNotNull { it.bank?.takeIf { b -> b.isNotBlank() } }.distinct()
            // Stored rows are grouped by mejaId into one cart per key, and each row becomes a
            // CartItem that keeps its note and kitchen flag.
            restoCartDao.selectAll().groupBy { it.mejaId }.forEach { (mejaId, rows) ->
                cartPerMeja[mejaId] = rows.map { CartItem(it.kodeBarang, it.namaBarang, it.harga, it.qty, it.catatan, it.sentToKitchen) }
            }
            val mejaIds = listMeja.value.map { it.id }.toSet()
            // Any key that is not a table id and still has items is treated as a slot. Ids
            // starting with DL become Delivery and all others Take Away, sorted as strings.
            orderSlots.value = cartPerMeja.keys.filter { it !in mejaIds && cartPerMeja[it]?.isNotEmpty() == true }.sorted()
                .map { OrderSlot(it, if (it.startsWith("DL")) "DELIVERY" else "TAKE_AWAY", it) }
            // The next number is the highest numeric suffix plus one. TA-3 and DL-5 give 6, no
            // slots at all give 1, and a suffix that is not a number counts as 0.
            nextOrderNum.intValue = (orderSlots.value.maxOfOrNull { it.id.substringAfter("-").toIntOrNull() ?: 0 } ?: 0) + 1
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Gagal memuat data: ${e.message}")
        }
    }

    // Empty when neither a table nor a slot is selected. The cart, totals and label below all
    // follow this key.
    val currentMejaId = selectedMeja.value?.id ?: selectedSlotId.value
    // An unknown key yields an empty cart, so the totals are zero and the buttons gated on items
    // stay disabled.
    val currentItems = cartPerMeja[currentMejaId] ?: emptyList()
    // The subtotal is price times qty summed over the lines. For example, 2 x 15000 plus 1 x 8000
    // gives 38000.
    val subtotal = currentItems.sumOf { it.harga * it.qty }
    // Tax is recomputed from the subtotal on every recomposition and is never stored.
    val tax = taxConfig.value.hitung(subtotal)
    // The label uses the table number first, then the slot label, then a placeholder.
    val currentLabel = selectedMeja.value?.let { "Meja ${it.nomor}" }
        ?: orderSlots.value.firstOrNull { it.id == selectedSlotId.value }?.label ?: "Belum pilih meja"

    // Ends the current order locally: empty cart, Take Away / Delivery slot removed.
    fun closeCurrentSlot() {
        val slotId = selectedSlotId.value
        // Only a selected slot whose cart is missing or empty is removed. A slot with items, or a
        // selected table, is left alone.
        if (slotId.isNotBlank() && cartPerMeja[slotId].isNullOrEmpty()) {
            orderSlots.value = orderSlots.value.filter { it.id != slotId }
            selectedSlotId.value = ""
        }
    }

    // Writes the cart of the key current at this composition; updateCart updates both the map and
    // the stored rows.
    fun setCart(items: List<CartItem>) = updateCart(cartPerMeja, currentMejaId, scope, restoCartDao, items)

    // A cart filled or emptied (paid, merged, split, cancelled) changes table statuses: reload them
    // and drop an emptied Take Away / Delivery slot.
    LaunchedEffect(cartPerMeja.values.count { it.isNotEmpty() }) {
        refreshMeja()
        // It runs after refreshMeja, so a slot emptied by payment or split leaves the slot bar in
        // the same pass.
        closeCurrentSlot()
    }

    CommonGradientBackground(modifier = Modifier.fillMaxSize()) {
      // The Box layers the snackbar host over the main column.
      Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Order Restoran",
                subtitle = "$currentLabel · ${namaPelayan.value}",
                onBack = onBack,
                icon = { Icon(Icons.Default.RestaurantMenu, contentDescription = null) },
                actions = {
                    CustomIconButton(
                        icon = Icons.Default.History,
                        onClick = {
                            showHistory.value = true
                            scope.launch {
                                // Today's date as an ISO string is used for both ends of the
                                // range, so only today's orders load. The result is shown in
                                // reversed order.
                                val today = java.time.LocalDate.now().toString()
                                RestoOrderAction.loadHistory(today, today)
                                    .onSuccess { historyList.value = it.reversed() }
                                    .onFailure { snackbarHostState.showSnackbar("Gagal memuat riwayat: ${it.message}") }
                            }
                        },
                        contentDescription = "Riwayat"
                    )
                    HelpButton("Order Restoran")
                }
            )

            // ── Tipe order, pelayan, customer ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Changing the type never keeps both a table and a slot: leaving Dine-In drops the
                // table, and returning to Dine-In drops the slot.
                ModernTab(
                    items = listOf(
                        ModernTabItem("DINE_IN", "Dine-In"),
                        ModernTabItem("TAKE_AWAY", "Take Away"),
                        ModernTabItem("DELIVERY", "Delivery")
                    ),
                    selectedId = tipeOrder.value,
                    onTabSelected = {
                        tipeOrder.value = it
                        // A new Take Away / Delivery order starts without table; its slot opens with the first item.
                        if (it != "DINE_IN") selectedMeja.value = null else selectedSlotId.value = ""
                    },
                    modifier = Modifier.weight(1f)
                )
                CustomInput(value = namaPelayan.value, onValueChange = { namaPelayan.value = it }, label = "Pelayan", modifier = Modifier.width(160.dp))
                CustomInput(value = customerNama.value, onValueChange = { customerNama.value = it }, label = "Customer", modifier = Modifier.width(160.dp))
            }

            // ── Meja bar ──
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CustomInput(
                    value = searchMeja.value,
                    onValueChange = { searchMeja.value = it },
                    placeholder = "Cari meja...",
                    leadingIcon = ComposableSingletonsRestoOrderScreen.`lambda$999959092`,
                    modifier = Modifier.width(160.dp)
                )
                // The search is case-insensitive on table number or table name, and a blank search
                // shows all tables.
                val mejaShown = listMeja.value.filter {
                    searchMeja.value.isBlank() || it.nomor.contains(searchMeja.value, true) || (it.nama ?: "").contains(searchMeja.value, true)
                }
                // Choosing a table clears the slot, forces Dine-In, and resets the bill mark and
                // the split counter, since those belong to the previous order.
                val mejaContent = MejaBarItemContent(mejaShown, selectedMeja.value, cartPerMeja) { meja ->
                    selectedMeja.value = meja
                    selectedSlotId.value = ""
                    tipeOrder.value = "DINE_IN"
                    billPrinted.value = false
                    splitRataPaid.intValue = 0
                }
                LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.weight(1f)) {
                    items(mejaShown.size) { idx -> mejaContent(this, idx) }
                }
            }

            // ── Slot Take Away / Delivery ──
            if (orderSlots.value.isNotEmpty()) {
                // Choosing a slot clears the table, takes the slot's own order type, and resets
                // the same per-order state.
                val slotContent = OrderSlotBarItem(orderSlots.value, selectedSlotId.value, { slot ->
                    selectedSlotId.value = slot.id
                    selectedMeja.value = null
                    tipeOrder.value = slot.tipe
                    billPrinted.value = false
                    splitRataPaid.intValue = 0
                }, cartPerMeja)
                LazyRow(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd, vertical = 4.dp)
                ) {
                    items(orderSlots.value.size) { idx -> slotContent(this, idx) }
                }
            }

            // The menu takes three parts and the cart two parts of the remaining width.
            Row(modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // ── Menu ──
                Column(modifier = Modifier.weight(3f).fillMaxHeight()) {
                    CustomInput(
                        value = searchMenu.value,
                        onValueChange = { searchMenu.value = it },
                        placeholder = "Cari menu...",
                        leadingIcon = ComposableSingletonsRestoOrderScreen.`lambda$1745555160`,
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                    // Categories are the distinct non-blank jenis values, sorted, behind the Semua
                    // entry.
                    val kategoriList: List<Any> = listOf("Semua") + listMenu.value.mapNotNull { it.jenis?.takeIf { j -> j.isNotBlank() } }.distinct().sorted()
                    val kategoriContent = KategoriItemContent(kategoriList, selectedKategori)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(kategoriList.size) { idx -> kategoriContent(this, idx) }
                    }
                    Spacer(Modifier.height(4.dp))
                    // Both filters apply together: the category must match (or be Semua), and the
                    // case-insensitive search must hit the name or the code.
                    val menuShown = listMenu.value.filter {
                        (selectedKategori.value == "Semua" || it.jenis == selectedKategori.value) &&
                            (searchMenu.value.isBlank() || (it.nama ?: "").contains(searchMenu.value, true) || it.kode.contains(searchMenu.value, true))
                    }
                    // Adaptive(140.dp) fits as many columns of at least 140 dp as the width
                    // allows.
                    LazyVerticalGrid(columns = GridCells.Adaptive(140.dp), modifier = Modifier.weight(1f)) {
                        items(menuShown) { barang ->
                            MenuCard(barang, barangRestoranDao) {
                                // Only Dine-In needs a table first. Take Away or Delivery without
                                // a slot goes ahead, and addItem opens a new slot for it.
                                if (currentMejaId.isBlank() && tipeOrder.value == "DINE_IN") {
                                    scope.launch { snackbarHostState.showSnackbar("Pilih meja dulu") }
                                } else {
                                    // An item without a name is added under its code, and a
                                    // missing price becomes 0.
                                    addItem(
                                        currentMejaId, tipeOrder, cartPerMeja, selectedSlotId, nextOrderNum, orderSlots,
                                        scope, restoCartDao, barang.kode, barang.nama ?: barang.kode, barang.harga ?: 0.0
                                    )
                                    // The first item occupies the table.
                                    selectedMeja.value?.let { meja ->
                                        if (meja.status != "TERISI") {
                                            // The status is written only when it is not already
                                            // TERISI. refreshMeja then makes selectedMeja carry
                                            // the new status, so later taps skip the write.
                                            mejaDao.updateStatus(meja.id, "TERISI")
                                            refreshMeja()
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // ── Keranjang ──
                Surface(
                    modifier = Modifier.weight(2f).fillMaxHeight(),
                    shape = MaterialTheme.shapes.medium,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)
                ) {
                    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
                        Text("Pesanan $currentLabel", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
                        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
                            // Rows are addressed by their index in currentItems, and every
                            // callback rebuilds the whole list from that index.
                            items(currentItems.size) { idx ->
                                val item = currentItems[idx]
                                // Pressing minus on a qty of 1 removes the line instead of leaving
                                // it at 0.
                                CartRow(
                                    item = item,
                                    onMinus = {
                                        setCart(if (item.qty > 1) currentItems.mapIndexed { i, it -> if (i == idx) it.copy(qty = it.qty - 1) else it }
                                        else currentItems.filterIndexed { i, _ -> i != idx })
                                    },
                                    onPlus = { setCart(currentItems.mapIndexed { i, it -> if (i == idx) it.copy(qty = it.qty + 1) else it }) },
                                    onNote = { noteEdit.value = idx to item.catatan }
                                )
                            }
                        }
                        HorizontalDivider(Modifier.padding(vertical = 4.dp))
                        SummaryRow("Subtotal", tax.subtotal)
                        if (tax.pajakDaerah > 0) SummaryRow("Pajak Daerah", tax.pajakDaerah)
                        if (tax.service > 0) SummaryRow("Service", tax.service)
                        if (tax.ppn > 0) SummaryRow("PPN", tax.ppn)
                        SummaryRow("TOTAL", tax.grandTotal, isBold = true)
                        Spacer(Modifier.height(6.dp))
                        // hasItems gates Cetak Bill, Split, Batal and BAYAR.
                        val hasItems = currentItems.isNotEmpty()
                        // Only lines not yet sent are printed for the kitchen.
                        val unsent = currentItems.filter { it.sentToKitchen == 0 }
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                            // After the unsent lines are printed, every line is marked as sent, so
                            // a later press prints only lines added or re-noted since then.
                            CustomOutlinedButton(
                                text = "Kirim Dapur",
                                enabled = unsent.isNotEmpty(),
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    val mejaNomor = selectedMeja.value?.nomor ?: currentLabel
                                    printKitchenOrder(unsent, mejaNomor, tipeOrder.value, namaPelayan.value)
                                    setCart(currentItems.map { it.copy(sentToKitchen = 1) })
                                    scope.launch { showKitchenSentSnackbar(snackbarHostState) }
                                }
                            )
                            CustomOutlinedButton(
                                text = if (billPrinted.value) "Bill ✓" else "Cetak Bill",
                                enabled = hasItems,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    scope.launch {
                                        try {
                                            // A null result means no printer is set. The bill mark
                                            // is set only when text was actually sent to the
                                            // printer.
                                            if (printRestoBill(sessionManager, customerNama, currentItems, tax, isDpPayment = false) != null) {
                                                billPrinted.value = true
                                                showBillPrintedSnackbar(snackbarHostState)
                                            } else {
                                                snackbarHostState.showSnackbar("Printer belum di-setting")
                                            }
                                        } catch (e: Exception) {
                                            // Printer errors end here as a snackbar and leave the
                                            // bill mark unchanged.
                                            snackbarHostState.showSnackbar("Gagal cetak: ${e.message}")
                                        }
                                    }
                                }
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(6.dp), modifier = Modifier.fillMaxWidth()) {
                            // Split opens the dialog for the current cart only.
                            CustomOutlinedButton(text = "Split", enabled = hasItems, modifier = Modifier.weight(1f), onClick = { showSplit.value = true })
                            // Merging needs at least two tables with items; slots are not counted.
                            CustomOutlinedButton(
                                text = "Gabung",
                                enabled = listMeja.value.count { !cartPerMeja[it.id].isNullOrEmpty() } > 1,
                                modifier = Modifier.weight(1f),
                                onClick = { showGabung.value = true }
                            )
                            // Batal clears the whole cart, not a single line.
                            CustomOutlinedButton(
                                text = "Batal",
                                enabled = hasItems,
                                color = MaterialTheme.colorScheme.error,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    val meja = selectedMeja.value
                                    setCart(emptyList())
                                    scope.launch {
                                        // Uses the table captured before the cart was cleared, and
                                        // reloads the table list after the void.
                                        RestoOrderAction.voidDraftOrder(meja)
                                        refreshMeja()
                                    }
                                    closeCurrentSlot()
                                }
                            )
                        }
                        Spacer(Modifier.height(4.dp))
                        // Clearing the pending merge makes the payment dialog use the current cart
                        // and its tax.
                        CustomButton(
                            text = "BAYAR Rp ${formatCurrency(tax.grandTotal)}",
                            enabled = hasItems,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = {
                                pendingGabungItems.value = emptyList()
                                pendingGabungTax.value = null
                                showPayment.value = true
                            }
                        )
                    }
                }
            }
        }

        // The host sits at the bottom of the whole screen, and every toast is drawn with the
        // current snackbarLevel.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd),
            snackbar = { data -> CustomToastSnackbar(data, snackbarLevel.value) }
        )
      }
    }

    // ── Catatan item ──
    noteEdit.value?.let { (idx, text) ->
        val noteState = remember(idx) { mutableStateOf(text) }
        CommonResponsiveSheet(visible = true, onDismiss = { noteEdit.value = null }, widthFraction = 0.35f) {
            Column(Modifier.padding(CommonUiDimens.spacingLg)) {
                // getOrNull guards against an index beyond a cart that shrank while the sheet was
                // open.
                Text("Catatan ${currentItems.getOrNull(idx)?.namaBarang ?: ""}", fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                CustomInput(value = noteState.value, onValueChange = { noteState.value = it }, label = "Catatan", modifier = Modifier.fillMaxWidth())
                Spacer(Modifier.height(6.dp))
                // The note is stored trimmed, and the sheet closes after saving.
                CustomButton(text = "SIMPAN", modifier = Modifier.fillMaxWidth(), onClick = {
                    // A changed note is a new instruction for the kitchen, so the line is sent again.
                    setCart(currentItems.mapIndexed { i, it -> if (i == idx) it.copy(catatan = noteState.value.trim(), sentToKitchen = 0) else it })
                    noteEdit.value = null
                })
            }
        }
    }

    // ── Bayar (satu meja / gabungan) ──
    if (showPayment.value) {
        // Non-empty pending items mean the payment comes from the merge dialog; otherwise the
        // current cart and its tax are paid.
        val isGabung = pendingGabungItems.value.isNotEmpty()
        // takeIf ignores a leftover merged tax whenever no merged items are pending.
        val payTax = pendingGabungTax.value.takeIf { isGabung } ?: tax
        val payItems = if (isGabung) pendingGabungItems.value else currentItems
        PaymentDialog(
            subtotal = payTax.subtotal,
            pajakDaerah = payTax.pajakDaerah,
            service = payTax.service,
            ppn = payTax.ppn,
            grandTotal = payTax.grandTotal,
            bankList = bankList.value,
            onDismiss = { showPayment.value = false },
            onBayar = { metode, jumlahBayar, bank, noKartu, discAkhir, cashAmount, cardAmount ->
                showPayment.value = false
                scope.launch {
                    // All totals come from payTax, so a merged payment never mixes in the current
                    // table's tax.
                    submitRestoOrder(
                        isGabung = isGabung, currentItems = payItems,
                        subForPayment = payTax.subtotal, pdForPayment = payTax.pajakDaerah, svcForPayment = payTax.service,
                        ppnForPayment = payTax.ppn, totalForPayment = payTax.grandTotal, discAkhir = discAkhir,
                        metodeBayar = metode, jumlahBayar = jumlahBayar, bank = bank ?: "", noKartu = noKartu ?: "",
                        cashAmt = cashAmount, cardAmt = cardAmount, selectedMeja = selectedMeja, tipeOrder = tipeOrder,
                        namaPelayan = namaPelayan, customerKode = customerKode, snackbarHostState = snackbarHostState,
                        tax = payTax, mejaDao = mejaDao, snackbarLevel = snackbarLevel, sessionManager = sessionManager,
                        customerNama = customerNama, pendingGabungSelectedIds = pendingGabungSelectedIds,
                        cartPerMeja = cartPerMeja, pendingGabungItems = pendingGabungItems, currentMejaId = currentMejaId,
                        scope = scope, restoCartDao = restoCartDao, billPrinted = billPrinted
                    )
                }
            }
        )
    }

    // ── Split bill ──
    if (showSplit.value) {
        // The dialog gets the current cart and tax, and its onBayar reports a payer name, the
        // items paid and an amount.
        SplitBillDialog(
            cartItems = currentItems,
            tax = tax,
            onDismiss = { showSplit.value = false },
            onBayar = { nama, items, total ->
                // Per item: total is exactly the items' prices. Bagi rata: total is a share of grandTotal.
                val perItem = kotlin.math.abs(total - items.sumOf { it.harga * it.qty }) < 0.01
                val porsi = if (perItem || tax.grandTotal <= 0.0) 1.0 else total / tax.grandTotal
                scope.launch {
                    // porsi is the share computed just above. Paying 30000 for two lines worth 2 x
                    // 15000 matches within 0.01, so it counts as per item with porsi 1. Paying
                    // 27500 of a 110000 grand total gives porsi 0.25.
                    restoSplitBillPayment(
                        items, total, taxConfig, selectedMeja, namaPelayan, snackbarHostState, nama,
                        porsi = porsi, lokasi = sessionManager.lokasi.ifBlank { null }
                    ) {
                        // Per item: each paid line is removed once, by equality, from a copy of
                        // the cart, so only the unpaid lines remain.
                        val remaining = if (perItem) {
                            currentItems.toMutableList().apply { items.forEach { remove(it) } }
                        } else {
                            // Equal split: the cart stays whole until the number of paid shares
                            // reaches round(1 / porsi). With porsi 0.25, the fourth payment
                            // empties it.
                            splitRataPaid.intValue += 1
                            if (splitRataPaid.intValue >= Math.round(1.0 / porsi)) emptyList() else currentItems
                        }
                        // An emptied cart frees the table (KOSONG), resets the share counter and
                        // closes the dialog.
                        if (remaining.isEmpty()) {
                            setCart(emptyList())
                            selectedMeja.value?.let { mejaDao.updateStatus(it.id, "KOSONG") }
                            splitRataPaid.intValue = 0
                            showSplit.value = false
                        } else if (remaining.size != currentItems.size) {
                            setCart(remaining)
                        }
                    }
                }
            }
        )
    }

    // ── Gabung bill ──
    if (showGabung.value) {
        // A selected slot passes an empty id, so the dialog only ever receives a current table.
        GabungBillDialog(
            cartPerMeja = cartPerMeja,
            listMeja = listMeja.value,
            currentMejaId = selectedMeja.value?.id ?: "",
            taxConfig = taxConfig.value,
            onDismiss = { showGabung.value = false },
            onBayar = { items, sub, pd, svc, ppn, grand, mejaIds ->
                pendingGabungItems.value = items
                pendingGabungSelectedIds.value = mejaIds
                pendingGabungTax.value = TaxResult(sub, pd, svc, ppn, grand)
                showGabung.value = false
                showPayment.value = true
            }
        )
    }

    // ── Riwayat hari ini ──
    if (showHistory.value) {
        // The sheet shows the history loaded when the button was pressed; it is not reloaded while
        // the sheet is open.
        CommonResponsiveSheet(visible = true, onDismiss = { showHistory.value = false }, widthFraction = 0.5f) {
            Column(Modifier.padding(CommonUiDimens.spacingLg)) {
                Text("RIWAYAT ORDER HARI INI", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                if (historyList.value.isEmpty()) Text("Belum ada order", style = MaterialTheme.typography.bodySmall)
                val rows = historyList.value
                // The row builder gets the detail states and the snackbar host, the same inputs
                // that loadHistoryDetail takes.
                val rowContent = RestoHistoryItemContent(rows, scope, historyDetailNoTrx, historyDetailItems, showHistoryDetail, snackbarHostState)
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth().height(420.dp)) {
                    // Every row shares one content type, so the list can reuse row layouts between
                    // rows.
                    items(rows.size, contentType = RestoHistoryItemContentType({ "history" }, rows)) { idx -> rowContent(this, idx) }
                }
            }
        }
    }
    // The detail sheet has its own flag, so closing it leaves the history sheet open.
    if (showHistoryDetail.value) {
        CommonResponsiveSheet(visible = true, onDismiss = { showHistoryDetail.value = false }, widthFraction = 0.4f) {
            Column(Modifier.padding(CommonUiDimens.spacingLg)) {
                Text(historyDetailNoTrx.value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                Spacer(Modifier.height(6.dp))
                historyDetailItems.value.forEach { d ->
                    SummaryRow("${formatCurrency(d.qty)}x ${d.namaBarang}", d.subTotal)
                }
                Spacer(Modifier.height(8.dp))
                CustomButton(
                    text = "VOID",
                    containerColor = MaterialTheme.colorScheme.error,
                    modifier = Modifier.fillMaxWidth(),
                    onClick = {
                        val noTrx = historyDetailNoTrx.value
                        scope.launch {
                            // The void passes no table. On success, the order is removed from the
                            // shown list without reloading.
                            RestoOrderAction.voidOrder(null, noTrx, "Void dari riwayat order", sessionManager.userId ?: "")
                                .onSuccess {
                                    historyList.value = historyList.value.filter { it.noTrx != noTrx }
                                    showHistoryDetail.value = false
                                    snackbarHostState.showSnackbar("Order $noTrx di-void")
                                }
                                .onFailure { snackbarHostState.showSnackbar("Gagal void: ${it.message}") }
                        }
                    }
                )
            }
        }
    }
}

/** One menu card; the picture comes from barang_restoran when the item has one. */
@Composable
private fun MenuCard(barang: BarangEntity, barangRestoranDao: BarangRestoranDao, onClick: () -> Unit) {
    // The picture is looked up and decoded once per item code. Any error while reading or decoding
    // gives null, and the card then shows the menu icon.
    val image: ImageBitmap? = remember(barang.kode) {
        try {
            barangRestoranDao.selectByKodeBarang(barang.kode)?.gambarBlob
                ?.let { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }
        } catch (_: Exception) {
            null
        }
    }
    Surface(
        modifier = Modifier.padding(4.dp).clickable(onClick = onClick),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Column(Modifier.padding(8.dp)) {
            Box(Modifier.fillMaxWidth().height(70.dp), contentAlignment = Alignment.Center) {
                if (image != null) {
                    // Crop fills the 70 dp box and cuts off whatever does not fit.
                    Image(image, contentDescription = barang.nama, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
                } else {
                    Icon(Icons.Default.RestaurantMenu, contentDescription = null, modifier = Modifier.size(32.dp))
                }
            }
            Text(barang.nama ?: barang.kode, fontWeight = FontWeight.Medium, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            Text("Rp ${formatCurrency(barang.harga ?: 0.0)}", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
    }
}

/** One cart line: qty buttons, name, note, sent-to-kitchen mark. */
@Composable
private fun CartRow(item: CartItem, onMinus: () -> Unit, onPlus: () -> Unit, onNote: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The check mark appears only for lines already sent to the kitchen.
                if (item.sentToKitchen == 1) {
                    Icon(Icons.Default.CheckCircle, contentDescription = "Terkirim ke dapur", tint = MaterialTheme.colorScheme.tertiary, modifier = Modifier.size(14.dp))
                    Spacer(Modifier.width(4.dp))
                }
                Text(item.namaBarang, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodySmall)
            }
            // A note is shown in the error colour so the kitchen instruction stands out.
            if (item.catatan.isNotBlank()) Text("⚠ ${item.catatan}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
            // Shows the line total, price times qty.
            Text("Rp ${formatCurrency(item.harga * item.qty)}", style = MaterialTheme.typography.labelSmall)
        }
        CustomIconButton(icon = Icons.Default.Edit, onClick = onNote, size = 28.dp, contentDescription = "Catatan")
        CustomIconButton(icon = Icons.Default.Remove, onClick = onMinus, size = 28.dp, contentDescription = "Kurangi")
        // The qty sits between the minus and plus buttons that change it.
        Text("${item.qty}", modifier = Modifier.padding(horizontal = 4.dp), fontWeight = FontWeight.Bold)
        CustomIconButton(icon = Icons.Default.Add, onClick = onPlus, size = 28.dp, contentDescription = "Tambah")
    }
}
