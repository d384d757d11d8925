/*
 * Shows one day's sales summary per cashier. The user types a date, an effect reloads the view
 * model for that date off the main thread, and the view model's rows are listed as cards. Loading
 * and display share nothing but the view model's tanggal and rows state.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.CommonUiDimens

/** Daily sales per cashier for the chosen day. */
@Composable
fun RekapKasirScreen(viewModel: RekapKasirViewModel, onBack: () -> Unit) {
    // The effect restarts on every change to tanggal and cancels the previous run. Only a value
    // exactly ten characters long, the length of yyyy-MM-dd, triggers a load, so while the date is
    // half typed the last rows stay on screen.
    LaunchedEffect(viewModel.tanggal) {
        if (viewModel.tanggal.length == 10) withContext(Dispatchers.IO) {
            // A failed load is only printed, and rows keep their previous value.
            try { viewModel.load() } catch (e: Exception) { println("RekapKasir: ${e.message}") }
        }
    }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
            Text("Rekap Kasir", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        // Each keystroke writes straight into the view model, which re-keys the effect above.
        OutlinedTextField(value = viewModel.tanggal, onValueChange = { viewModel.tanggal = it }, label = { Text("Tanggal (yyyy-MM-dd)") }, singleLine = true)
        // This text also shows before the first load finishes and for a date with no sales.
        if (viewModel.rows.isEmpty()) Text("Tidak ada penjualan.")
        LazyColumn(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            items(viewModel.rows) { r ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                        // Heads without a user are grouped under an empty id, shown here as "-".
                        Text(r.userId.ifEmpty { "-" }, fontWeight = FontWeight.Bold)
                        Text("Nota: ${r.jumlahNota}   Total: ${formatReportNumber(r.total)}   Diskon: ${formatReportNumber(r.diskon)}")
                        Text("Tunai: ${formatReportNumber(r.tunai)}   Non Tunai: ${formatReportNumber(r.nonTunai)}")
                    }
                }
            }
        }
    }
}
