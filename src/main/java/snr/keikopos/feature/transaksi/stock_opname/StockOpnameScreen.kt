/*
 * Lets the user count physical stock at one location and saves the counts as an opname. The screen
 * loads the location list once, then reloads the items and the opname history whenever the
 * location changes or a save finishes. Typed counts live in a map keyed by item code, separate
 * from the item list, so the search filter only hides rows and never drops counts. Saving goes
 * through a confirm dialog to saveStockOpname on the IO dispatcher, which writes the opname rows
 * and sets the location's stock in one database transaction; loadOpnameItems builds the rows
 * shown.
 */
package snr.keikopos.feature.transaksi.stock_opname

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.StockOpnameEntity
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatQty
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.LokasiModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.util.UUID

/** One item at the chosen location: its stock in the system. */
data class OpnameItem(
    val kode: String,
    val nama: String,
    val satuan: String,
    val stokSistem: Double,
    val hpp: Double,
)

/** One saved opname (all rows of one noTrx). */
private data class OpnameHistory(
    val noTrx: String,
    val tanggal: String?,
    val lokasi: String?,
    val jumlahItem: Int,
    val totalSelisih: Double,
)

/**
 * Stock opname: pilih lokasi, isi stok fisik per barang, selisih = fisik − sistem. Simpan menulis
 * baris stock_opname dan menyamakan stok lokasi dengan stok fisik. Tidak bisa dibatalkan.
 */
@Composable
fun StockOpnameScreen(onBack: () -> Unit) {
    /**
     * The switcher supplies both the database used for items, history and saving, and the
     * repository used for the location list.
     */
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    val db = switcher.db
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    var lokasiList by remember { mutableStateOf<List<LokasiModel>>(emptyList()) }
    /**
     * Starts at the session's location; the first effect below replaces it when the loaded list
     * does not contain it.
     */
    var lokasi by remember { mutableStateOf(sessionManager.lokasi) }
    var items by remember { mutableStateOf<List<OpnameItem>>(emptyList()) }
    // Typed physical stock by item code; only items with a value are saved.
    val fisik = remember { mutableStateMapOf<String, String>() }
    var search by remember { mutableStateOf("") }
    var tab by remember { mutableStateOf(0) }
    var history by remember { mutableStateOf<List<OpnameHistory>>(emptyList()) }
    var showConfirm by remember { mutableStateOf(false) }
    var isSaving by remember { mutableStateOf(false) }
    /**
     * Counter with no meaning of its own: bumping it after a save re-runs the load effect, because
     * it is one of that effect's keys.
     */
    var reload by remember { mutableStateOf(0) }

    /**
     * Sets the level before the snackbar appears, so CustomToastSnackbar draws it with this level;
     * any snackbar already showing is dismissed first, so the new message appears at once instead
     * of waiting behind it.
     */
    fun toast(message: String, level: ToastLevel) {
        toastLevel = level
        scope.launch {
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showSnackbar(message)
        }
    }

    BackHandler(onBack = onBack)

    /**
     * Keyed on Unit, so it runs once per entry into the composition; a load failure only raises a
     * toast and leaves the list empty.
     */
    LaunchedEffect(Unit) {
        try {
            lokasiList = withContext(Dispatchers.IO) { switcher.lokasiRepository.getLokasiList() }
            if (lokasiList.isNotEmpty() && lokasiList.none { it.kode == lokasi }) lokasi = lokasiList.first().kode
        } catch (e: Exception) {
            toast("Gagal memuat lokasi: ${e.message}", ToastLevel.Danger)
        }
    }

    /**
     * Runs on the first composition and again each time lokasi or reload changes. History covers
     * opname rows from every location, grouped by noTrx, with date and location taken from the
     * group's first row and null selisih counted as 0; for example, rows with selisih -2, 3 and
     * null give a total of 1.
     */
    LaunchedEffect(lokasi, reload) {
        try {
            items = withContext(Dispatchers.IO) { loadOpnameItems(db, lokasi) }
            history = withContext(Dispatchers.IO) {
                db.stockOpnameDao().selectAll().groupBy { it.noTrx }.map { (noTrx, rows) ->
                    OpnameHistory(noTrx, rows.first().tanggal, rows.first().lokasi, rows.size, rows.sumOf { it.selisih ?: 0.0 })
                }
            }
        } catch (e: Exception) {
            toast("Gagal memuat stok: ${e.message}", ToastLevel.Danger)
        }
    }

    /**
     * Counts every item with a typed value, including items the search currently hides, so the
     * footer total and the save include hidden rows too.
     */
    val entered = items.filter { !fisik[it.kode].isNullOrBlank() }
    /**
     * Only decides which rows are listed; a blank search shows every item, otherwise the code or
     * the name must contain the text, ignoring case.
     */
    val shown = items.filter {
        search.isBlank() || it.kode.contains(search, ignoreCase = true) || it.nama.contains(search, ignoreCase = true)
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Stock Opname",
                subtitle = "Sesuaikan stok sistem dengan stok fisik",
                onBack = onBack
            )
            PrimaryTabRow(selectedTabIndex = tab) {
                Tab(selected = tab == 0, onClick = { tab = 0 }, text = { Text("Input Stok Fisik") })
                Tab(selected = tab == 1, onClick = { tab = 1 }, text = { Text("Riwayat") })
            }

            if (tab == 0) {
                Row(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    CustomExposedDropdown(
                        value = lokasi,
                        onValueChange = { kode ->
                            if (kode != lokasi) {
                                // Counts belong to one location, so they are cleared before
                                // switching; picking the location already chosen keeps them.
                                fisik.clear()
                                lokasi = kode
                            }
                        },
                        options = lokasiList.map { "${it.kode} - ${it.nama ?: ""}" },
                        optionValues = lokasiList.map { it.kode },
                        label = "Lokasi",
                        modifier = Modifier.weight(1f)
                    )
                    CustomInput(
                        value = search,
                        onValueChange = { search = it },
                        label = "Cari kode / nama",
                        modifier = Modifier.weight(1.5f)
                    )
                }
                // Header
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text("Barang", Modifier.weight(2f), fontWeight = FontWeight.Bold)
                    Text("Sistem", Modifier.weight(0.8f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                    Text("Fisik", Modifier.width(130.dp).padding(start = 8.dp), fontWeight = FontWeight.Bold)
                    Text("Selisih", Modifier.weight(0.8f), fontWeight = FontWeight.Bold, textAlign = TextAlign.End)
                }
                HorizontalDivider(Modifier.padding(horizontal = 16.dp, vertical = 4.dp))
                LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp)) {
                    // Keying rows by item code keeps each row tied to its own item while the
                    // search filter adds and removes rows.
                    items(shown, key = { it.kode }) { item ->
                        val text = fisik[item.kode] ?: ""
                        // Null until something is typed, so an empty field shows "-" instead of a
                        // difference; for a count of 12 against a system stock of 10 this gives 2.
                        val selisih = if (text.isBlank()) null else text.toDoubleLocale() - item.stokSistem
                        Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(2f)) {
                                Text(item.nama, fontWeight = FontWeight.SemiBold)
                                Text("${item.kode} · ${item.satuan}", style = MaterialTheme.typography.bodySmall)
                            }
                            Text(formatQty(item.stokSistem), Modifier.weight(0.8f), textAlign = TextAlign.End)
                            CustomInput(
                                value = text,
                                onValueChange = { v -> fisik[item.kode] = v.filter { it.isDigit() || it == ',' || it == '-' } },
                                modifier = Modifier.width(130.dp).padding(start = 8.dp),
                                contentDescription = "Stok fisik ${item.kode}",
                                textAlign = TextAlign.End,
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                            )
                            // Only positive differences get an explicit "+"; the 2 from the
                            // example above is shown as "+" followed by formatQty(2).
                            Text(
                                selisih?.let { (if (it > 0) "+" else "") + formatQty(it) } ?: "-",
                                Modifier.weight(0.8f),
                                textAlign = TextAlign.End,
                                fontWeight = FontWeight.Bold,
                                color = when {
                                    // No count or a zero difference uses the normal text colour, a
                                    // surplus uses the fixed colour below, and a shortage uses the
                                    // theme's error colour.
                                    selisih == null || selisih == 0.0 -> MaterialTheme.colorScheme.onSurface
                                    selisih > 0 -> Color(0xFF2E7D32)
                                    else -> MaterialTheme.colorScheme.error
                                }
                            )
                        }
                        HorizontalDivider()
                    }
                }
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The total adds fisik minus sistem over all entered items, hidden ones
                    // included; counts of 12 against 10 and 3 against 5 give a total of 0.
                    Text(
                        "${entered.size} barang diisi · total selisih ${formatQty(entered.sumOf { (fisik[it.kode] ?: "").toDoubleLocale() - it.stokSistem })}",
                        Modifier.weight(1f)
                    )
                    // Disabled while a save runs and while no count is entered; it only opens the
                    // confirm dialog, it does not save.
                    Button(
                        enabled = !isSaving && entered.isNotEmpty(),
                        onClick = { showConfirm = true }
                    ) {
                        Icon(Icons.Default.Save, contentDescription = null)
                        Text(if (isSaving) "Menyimpan..." else "Simpan Opname", Modifier.padding(start = 8.dp))
                    }
                }
            } else {
                LazyColumn(Modifier.weight(1f).fillMaxWidth().padding(16.dp)) {
                    // The placeholder is added in front of the rows and only appears when there is
                    // no history at all.
                    if (history.isEmpty()) item { Text("Belum ada stock opname") }
                    items(history, key = { it.noTrx }) { h ->
                        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(h.noTrx, fontWeight = FontWeight.Bold)
                                    Text(
                                        "${formatDateTimeString(h.tanggal)} · Lokasi ${h.lokasi ?: "-"} · ${h.jumlahItem} barang",
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                Text("Selisih ${formatQty(h.totalSelisih)}", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                }
            }
        }

        if (showConfirm) {
            // On confirm the dialog closes, isSaving turns on, and the counts are read into (item,
            // value) pairs before the coroutine starts, so edits made while saving do not change
            // what is written.
            AlertDialog(
                onDismissRequest = { showConfirm = false },
                title = { Text("Simpan Stock Opname") },
                text = {
                    Text("Stok ${entered.size} barang di lokasi $lokasi akan disamakan dengan stok fisik. Stock opname tidak bisa dibatalkan.")
                },
                confirmButton = {
                    TextButton(onClick = {
                        showConfirm = false
                        isSaving = true
                        val input = entered.map { it to (fisik[it.kode] ?: "").toDoubleLocale() }
                        scope.launch {
                            try {
                                // The database work runs off the main thread; a failed check in
                                // saveStockOpname ends up in the catch below, where its message is
                                // shown in the toast.
                                val noTrx = withContext(Dispatchers.IO) {
                                    saveStockOpname(db, lokasi, input, sessionManager.userId)
                                }
                                // Clearing the counts and bumping reload makes the list show the
                                // new system stock and adds the new entry to the history tab.
                                fisik.clear()
                                reload++
                                toast("Stock opname $noTrx disimpan (${input.size} barang)", ToastLevel.Success)
                            } catch (e: Exception) {
                                toast("Gagal menyimpan opname: ${e.message}", ToastLevel.Danger)
                            } finally {
                                // Runs after success and after failure, so the save button always
                                // becomes usable again.
                                isSaving = false
                            }
                        }
                    }) { Text("Simpan") }
                },
                dismissButton = { TextButton(onClick = { showConfirm = false }) { Text("Batal") } }
            )
        }

        // Each message is drawn with the level stored by toast just before it was shown.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = toastLevel)
        }
    }
}

/** Every active item with its stock at [lokasi] (0 when it has no stock row there). */
internal fun loadOpnameItems(db: KeikoDatabase, lokasi: String): List<OpnameItem> {
    // Only stock rows of the chosen location that are not marked deleted are kept; if one code has
    // several such rows, associateBy keeps the last.
    val stok = db.stockDao().selectAllStock()
        .filter { it.lokasi == lokasi && it.isDeleted == 0 }
        .associateBy { it.kode }
    // Every item from the item table yields a row: a missing name falls back to the code, a
    // missing unit to an empty string, and a missing stock row or hpp to 0.
    return db.barangDao().selectAll().map { b ->
        OpnameItem(
            kode = b.kode,
            nama = b.nama ?: b.kode,
            satuan = b.satuan ?: "",
            stokSistem = stok[b.kode]?.stok ?: 0.0,
            hpp = b.hpp ?: 0.0
        )
    }
}

/**
 * Saves one opname at [lokasi]: a stock_opname row per item (selisih = fisik − sistem, with the
 * system stock read again at save time) and the location's stock set to the physical count.
 * Returns the noTrx.
 */
internal fun saveStockOpname(
    db: KeikoDatabase,
    lokasi: String,
    input: List<Pair<OpnameItem, Double>>,
    userId: String?
): String {
    // Both checks throw IllegalArgumentException with the given message before anything is
    // written.
    require(lokasi.isNotBlank()) { "Pilih lokasi" }
    require(input.isNotEmpty()) { "Isi stok fisik minimal satu barang" }
    // One number and one timestamp are shared by every row of this save; the history tab groups
    // rows by this number.
    val noTrx = IdGenerator.generateTrxNo(TransactionType.STOCK_OPNAME)
    val tanggal = DateTimeUtils.getCurrentDateTimeString()
    val stockDao = db.stockDao()
    // The opname rows and the stock updates are written in one database transaction.
    db.transaction {
        val rows = input.map { (item, stokFisik) ->
            val sistem = stockDao.selectByKodeAndLokasi(item.kode, lokasi)?.takeIf { it.isDeleted == 0 }?.stok ?: 0.0
            StockOpnameEntity(
                id = UUID.randomUUID().toString(),
                noTrx = noTrx,
                tanggal = tanggal,
                kodeBarang = item.kode,
                namaBarang = item.nama,
                varianId = null,
                lokasi = lokasi,
                stokSistem = sistem,
                stokFisik = stokFisik,
                selisih = stokFisik - sistem,
                hpp = item.hpp,
                userId = userId
            )
        }
        db.stockOpnameDao().upsertAll(rows)
        // Each item's stock at this location is set to the counted value, not shifted by the
        // difference; stokFisik was filled from the input, so the 0 fallback is not reached here.
        rows.forEach { stockDao.setStok(it.kodeBarang, lokasi, it.stokFisik ?: 0.0) }
    }
    return noTrx
}
