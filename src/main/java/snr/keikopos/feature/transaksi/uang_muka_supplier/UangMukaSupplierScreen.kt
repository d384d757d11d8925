/*
 * Records a down payment made to a supplier and shows a form for entering one beside the list of
 * payments already saved. Pressing Simpan parses the typed amount and passes it to saveUangMuka,
 * which validates it and writes the record. The screen then reloads the list and reports the
 * outcome through the toast state and the snackbar host. Picking a supplier happens in a side
 * sheet that sets the shared supplier state. UangMukaSupplierFullScreenBinding hosts the screen as
 * a Voyager screen whose back action pops the navigator.
 */
package snr.keikopos.feature.transaksi.uang_muka_supplier

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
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
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UangMukaSupplierEntity
import snr.keikopos.feature.shared.CariSupplier
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonResponsiveSheet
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
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.models.SupplierModel
import snr.keikopos.util.DateTimeUtils

/**
 * Records a supplier down payment; the whole amount stays as sisa until purchases of that
 * supplier use it (Pembelian reads selectBySupplier/updatePenggunaan).
 */
fun saveUangMuka(db: KeikoDatabase, supplier: SupplierModel?, nominal: Double, metode: String, keterangan: String?): String {
    // Failing this check throws IllegalArgumentException with this message, which the screen's
    // catch block shows as a warning toast. After the check, supplier is smart-cast to non-null
    // for the entity fields below.
    requireNotNull(supplier) { "Pilih supplier" }
    // The screen passes 0.0 when the text can't be parsed, so empty or non-numeric input is also
    // rejected here.
    require(nominal > 0.0) { "Nominal uang muka harus lebih dari 0" }
    // The generated purchase number is reused from its first '-' onward, so a number such as
    // ABC-0001 becomes UM-0001. If the number has no '-', substringAfter returns it whole.
    val noTrx = "UM-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.PEMBELIAN).substringAfter('-')
    // id equals noTrx, so a repeated number replaces the earlier row instead of adding a second
    // one. A new record starts with sisa equal to nominal, nothing used and isLunas false.
    db.uangMukaSupplierDao().upsert(
        UangMukaSupplierEntity(
            id = noTrx, noTrx = noTrx, tanggal = DateTimeUtils.getCurrentDateTimeString(), supplier = supplier.kode,
            namaSupplier = supplier.nama, nominal = nominal, sisa = nominal, sudahDigunakan = 0.0, metodeBayar = metode,
            keterangan = keterangan, isLunas = false, updatedAt = System.currentTimeMillis(),
        )
    )
    return noTrx
}

@Composable
fun UangMukaSupplierScreen(onBack: () -> Unit) {
    val db = DatabaseHelper.database
    val snackbarHostState = remember { SnackbarHostState() }
    var toast by remember { mutableStateOf<Pair<String, ToastLevel>?>(null) }
    var supplier by remember { mutableStateOf<SupplierModel?>(null) }
    var nominal by remember { mutableStateOf("") }
    var metode by remember { mutableStateOf("TUNAI") }
    var keterangan by remember { mutableStateOf("") }
    var showCari by remember { mutableStateOf(false) }
    // The list is read once when the screen first composes. After that it is re-read only after a
    // successful save.
    var list by remember { mutableStateOf(db.uangMukaSupplierDao().selectAll()) }

    // Keyed on toast, so each new message or level shows one snackbar.
    LaunchedEffect(toast) { toast?.let { snackbarHostState.showSnackbar(it.first) } }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Uang Muka Supplier", subtitle = "DP / termin ke supplier", onBack = onBack)
            Row(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
                CommonSurfaceCard(Modifier.weight(0.45f)) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Read-only: the supplier can only be set through the search sheet
                            // opened by the button beside it.
                            CustomInput(value = supplier?.let { "${it.kode} - ${it.nama.orEmpty()}" } ?: "", onValueChange = {}, readOnly = true, label = "Supplier", modifier = Modifier.weight(1f))
                            CustomIconButton(icon = Icons.Default.Search, onClick = { showCari = true }, contentDescription = "Cari supplier")
                        }
                        CustomInput(value = nominal, onValueChange = { nominal = it }, label = "Nominal", modifier = Modifier.fillMaxWidth())
                        CustomExposedDropdown(value = metode, label = "Metode", options = listOf("TUNAI", "TRANSFER"), onValueChange = { metode = it }, modifier = Modifier.fillMaxWidth())
                        CustomInput(value = keterangan, onValueChange = { keterangan = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
                        CustomButton(text = "Simpan", modifier = Modifier.fillMaxWidth(), onClick = {
                            toast = try {
                                // Parses the Indonesian amount format: "1.500.000,50" has its dots
                                // removed, giving "1500000,50", and its comma turned into a dot,
                                // giving 1500000.5. Text that still can't be parsed becomes 0.0,
                                // which saveUangMuka rejects.
                                val no = saveUangMuka(db, supplier, nominal.replace(".", "").replace(',', '.').toDoubleOrNull() ?: 0.0, metode, keterangan.ifBlank { null })
                                // Only nominal and keterangan are cleared, so supplier and metode
                                // stay set for the next entry. This line is reached only when the
                                // save did not throw.
                                nominal = ""; keterangan = ""
                                list = db.uangMukaSupplierDao().selectAll()
                                "Uang muka $no tersimpan" to ToastLevel.Success
                            } catch (e: Exception) {
                                (e.message ?: "Gagal") to ToastLevel.Warning
                            }
                        })
                    }
                }
                CommonSurfaceCard(Modifier.weight(0.55f).fillMaxSize()) {
                    LazyColumn(Modifier.padding(CommonUiDimens.spacingSm), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Rows are keyed by id, which equals the transaction number, so each row
                        // keeps its identity across reloads.
                        items(list, key = { it.id }) { um ->
                            Row(Modifier.fillMaxWidth()) {
                                Column(Modifier.weight(1f)) {
                                    Text("${um.noTrx} · ${um.namaSupplier ?: um.supplier}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
                                    Text("${formatDateTimeString(um.tanggal)} · ${um.metodeBayar.orEmpty()}", style = MaterialTheme.typography.bodySmall)
                                }
                                Column(horizontalAlignment = Alignment.End) {
                                    Text(formatCurrency(um.nominal))
                                    // Sisa is the part of the down payment not yet used by
                                    // purchases; for a new record it equals the nominal.
                                    Text("Sisa ${formatCurrency(um.sisa)}", style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
        // The snackbar's level comes from the current toast and falls back to Info when no toast
        // is set.
        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { CustomToastSnackbar(data = it, level = toast?.second ?: ToastLevel.Info) }
    }

    CommonResponsiveSheet(visible = showCari, onDismiss = { showCari = false }, widthFraction = 0.6f) {
        // Choosing a supplier both sets it and closes the sheet; onClose only closes it.
        CariSupplier(onClose = { showCari = false }) { supplier = it; showCari = false }
    }
}

/** Voyager screen that shows the down-payment screen full screen; back pops it. */
class UangMukaSupplierFullScreenBinding : Screen {
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ResponsiveScaleBox {
            CommonGradientBackground {
                // Back pops this screen from the Voyager navigator.
                UangMukaSupplierScreen(onBack = { navigator.pop() })
            }
        }
    }
}
