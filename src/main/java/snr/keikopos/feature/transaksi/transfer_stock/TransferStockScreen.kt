/*
 * Moves item stock between two locations and records each move. The screen collects lines of item
 * code and quantity in a local list, and the save button passes a copy of that list to
 * saveTransfer, which checks the locations and the source stock, then writes one row per line and
 * moves the stock in one database transaction. The same item may be added on several lines; the
 * check adds them up. TransferStockFullScreenBinding shows the screen full screen and pops the
 * navigator on back.
 */
package snr.keikopos.feature.transaksi.transfer_stock

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.TransferStockEntity
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ResponsiveScaleBox
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatQty
import snr.keikopos.shared.repository.StockMover
import snr.keikopos.util.DateTimeUtils

/** One line of a transfer: item code and quantity in base units. */
data class TransferLine(val kodeBarang: String, val namaBarang: String?, val qty: Double)

/**
 * Moves [lines] from [asal] to [tujuan]: one transfer_stock row per line, stock down at the source
 * and up at the target. Refused for the same location twice, no lines, or stock short at the source.
 */
fun saveTransfer(db: KeikoDatabase, asal: String, tujuan: String, lines: List<TransferLine>, userId: String?): String {
    /**
     * Each failed check throws IllegalArgumentException; the screen shows its message as a warning
     * toast.
     */
    require(asal.isNotBlank() && tujuan.isNotBlank()) { "Pilih lokasi asal dan tujuan" }
    require(asal != tujuan) { "Lokasi asal dan tujuan harus berbeda" }
    require(lines.isNotEmpty()) { "Tambahkan barang yang akan ditransfer" }
    /**
     * Lines of one item are summed before checking, so lines of 3 and 4 for the same code need at
     * least 7 at the source. These checks read the stock before the transaction below starts.
     */
    lines.groupBy { it.kodeBarang }.forEach { (kode, ls) ->
        val qty = ls.sumOf { it.qty }
        require(qty > 0.0) { "Qty $kode harus lebih dari 0" }
        val stok = db.stockDao().selectByKodeAndLokasi(kode, asal)?.stok ?: 0.0
        require(stok >= qty) { "Stok $kode di $asal tidak cukup (${formatQty(stok)})" }
    }
    /**
     * Built from the opname number generator by keeping what follows its first '-' and adding
     * "TS-"; a generated number with no '-' is kept whole after the prefix.
     */
    val noTrx = "TS-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.STOCK_OPNAME).substringAfter('-')
    val now = DateTimeUtils.getCurrentDateTimeString()
    val mover = StockMover(db)
    db.transaction {
        // Row ids are the transfer number plus the line's position from 1, such as "<noTrx>-1" and
        // "<noTrx>-2", so rows of one transfer never share an id.
        db.transferStockDao().upsertAll(lines.mapIndexed { i, l ->
            TransferStockEntity(id = "$noTrx-${i + 1}", noTrx = noTrx, tanggal = now, kodeBarang = l.kodeBarang, namaBarang = l.namaBarang,
                qty = l.qty, lokasiAsal = asal, lokasiTujuan = tujuan, userId = userId)
        })
        // Each line is applied on its own, as a negative quantity at the source and a positive one
        // at the target, inside the same transaction as the rows.
        lines.forEach {
            mover.move(it.kodeBarang, asal, -it.qty)
            mover.move(it.kodeBarang, tujuan, it.qty)
        }
    }
    return noTrx
}

@Composable
fun TransferStockScreen(onBack: () -> Unit) {
    val db = DatabaseHelper.database
    val sessionManager = LocalSessionManager.current
    val snackbarHostState = remember { SnackbarHostState() }
    var toast by remember { mutableStateOf<Pair<String, ToastLevel>?>(null) }
    // The location codes are read once, when the screen first composes, and both dropdowns offer
    // the same list.
    val lokasiList = remember { db.lokasiDao().selectAllList().map { it.kode } }
    // Starts at the session's location, or else the first location, or an empty string when no
    // location exists.
    var asal by remember { mutableStateOf(sessionManager.lokasi ?: lokasiList.firstOrNull().orEmpty()) }
    // The first location that differs from the source, or empty; later choices in the dropdowns
    // are not checked here, saveTransfer refuses the same location twice.
    var tujuan by remember { mutableStateOf(lokasiList.firstOrNull { it != asal }.orEmpty()) }
    var kode by remember { mutableStateOf("") }
    var qty by remember { mutableStateOf("") }
    val lines = remember { mutableStateListOf<TransferLine>() }

    // Shows a snackbar each time the pair in toast changes; the level in the pair colours it at
    // the bottom of this screen.
    LaunchedEffect(toast) { toast?.let { snackbarHostState.showSnackbar(it.first) } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            CommonTopAppBar(title = "Transfer Stock", subtitle = "Mutasi stok antar gudang/cabang", onBack = onBack)
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomExposedDropdown(value = asal, label = "Lokasi Asal", options = lokasiList, onValueChange = { asal = it }, modifier = Modifier.weight(1f))
                CustomExposedDropdown(value = tujuan, label = "Lokasi Tujuan", options = lokasiList, onValueChange = { tujuan = it }, modifier = Modifier.weight(1f))
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomInput(value = kode, onValueChange = { kode = it }, label = "Kode Barang", modifier = Modifier.weight(1f))
                CustomInput(value = qty, onValueChange = { qty = it }, label = "Qty", modifier = Modifier.weight(0.4f))
                // Looks up the trimmed code and reads a comma as a decimal point, so "2,5" becomes
                // 2.5; text that does not parse counts as 0 and is refused together with an
                // unknown code. On success both inputs are cleared.
                CustomIconButton(icon = Icons.Default.Add, contentDescription = "Tambah barang", onClick = {
                    val barang = db.barangDao().selectByKode(kode.trim())
                    val q = qty.replace(',', '.').toDoubleOrNull() ?: 0.0
                    if (barang == null || q <= 0.0) toast = "Barang tidak ditemukan atau qty kosong" to ToastLevel.Warning
                    else { lines += TransferLine(barang.kode, barang.nama, q); kode = ""; qty = "" }
                })
            }
            CommonSurfaceCard(Modifier.fillMaxWidth().weight(1f)) {
                LazyColumn(Modifier.padding(CommonUiDimens.spacingSm)) {
                    itemsIndexed(lines) { i, l ->
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("${l.kodeBarang} ${l.namaBarang.orEmpty()}", Modifier.weight(1f))
                            Text(formatQty(l.qty), fontWeight = FontWeight.Bold)
                            // Removes by position in the list, which is the index this row was
                            // drawn with.
                            CustomIconButton(icon = Icons.Default.Delete, tint = MaterialTheme.colorScheme.error, contentDescription = "Hapus baris", onClick = { lines.removeAt(i) })
                        }
                    }
                }
            }
            // Saves on the calling thread; the list is cleared only when saveTransfer returns, so
            // after a failed check the lines stay for correction.
            CustomButton(text = "Simpan Transfer", modifier = Modifier.fillMaxWidth(), onClick = {
                toast = try {
                    val no = saveTransfer(db, asal, tujuan, lines.toList(), sessionManager.userId)
                    lines.clear()
                    "Transfer $no tersimpan" to ToastLevel.Success
                } catch (e: Exception) {
                    (e.message ?: "Gagal") to ToastLevel.Warning
                }
            })
        }
        // Uses the level of the current toast, falling back to Info when none has been set.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(data = it, level = toast?.second ?: ToastLevel.Info) }
    }
}

/** Voyager screen that shows the transfer screen full screen; back pops it. */
class TransferStockFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        // Back from the transfer screen pops this screen off the current navigator.
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                TransferStockScreen(onBack = { navigator.pop() })
            }
        }
    }
}
