/*
 * Builds the Pembelian screen's local UI state and the small pieces around it: a payment-sheet
 * wrapper, a title and a back button. The screen keeps its dialog, sheet, toast and edit-field
 * values in remembered Compose state, and it reads the wide-screen flag from the view model. The
 * title depends on the shared PembelianState.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.ToastLevel

/**
 * Layar utama modul Pembelian.
 */
@Composable
fun PembelianScreen(viewModel: PembelianViewModel) {
    // ── State lokal ──────────────────────────────────────────────────────────
    var hargaCustomerInputs   by remember               { mutableStateOf(mapOf<String, String>()) }

    // collectAsState() with no initial value reads a StateFlow, so the screen recomposes whenever
    // the view model emits a new value.
    val isWideScreen          by viewModel.isWideScreen.collectAsState()

    // The price calculator and the PPN calculator each have their own flag, so each can be opened
    // or closed on its own.
    var showCalcHarga by remember { mutableStateOf(false) }
    var showCalcPPN   by remember { mutableStateOf(false) }

    var showPaymentSheet  by remember { mutableStateOf(false) }
    var showScanner       by remember { mutableStateOf(false) }
    var showBarcodeDialog by remember { mutableStateOf(false) }

    var toastLevel by remember { mutableStateOf(ToastLevel.INFO) }

    // The price is held as raw text, so partial input survives recomposition until it is parsed.
    var mainHargaJual by remember { mutableStateOf("") }

    // Field dialog edit barang
    var editNama   by remember { mutableStateOf("") }
    var editSatuan by remember { mutableStateOf("") }
    var editHpp    by remember { mutableStateOf("") }
    var editHarga  by remember { mutableStateOf("") }
    var editJenis  by remember { mutableStateOf("") }
}

/**
 * This is a ColumnScope extension, so it can only be called inside a column-scoped slot. It passes
 * the four focus requesters to PembelianMobilePaymentSheet unchanged and in the same order.
 */
@Composable
private fun ColumnScope.PaymentSheetContent(
    state: PembelianState,
    viewModel: PembelianViewModel,
    discFocus: FocusRequester,
    bayarFocus: FocusRequester,
    nonTunaiFocus: FocusRequester,
    jatuhTempoFocus: FocusRequester
) {
    PembelianMobilePaymentSheet(state, viewModel, discFocus, bayarFocus, nonTunaiFocus, jatuhTempoFocus)
}

@Composable
private fun PembelianTitle(state: PembelianState) {
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // For example, showList = true gives "Riwayat" and false gives "Pembelian".
        val title = if (state.showList) "Riwayat" else "Pembelian"
        Text(text = title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun BackButton(handleBack: () -> Unit) {
    // The 60.dp size and 12.dp corner radius are fixed here, so every caller gets the same back
    // button.
    CustomIconButton(icon = Icons.AutoMirrored.Outlined.ArrowBackIos, onClick = { handleBack() }, contentDescription = "Kembali", size = 60.dp, cornerRadius = 12.dp, tooltip = "Kembali")
}
