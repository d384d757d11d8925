package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.HutangExpedisiDao
import snr.keikopos.db.entity.ExpedisiEntity
import snr.keikopos.db.entity.HutangExpedisiEntity
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency

// This file shows part of the expedisi screen's file-level code. It holds the
// payment dialog's confirm action, the input change handlers, the payment form
// and the payment history list. The screen itself, the getters and setters of
// the form and history state, bayarHutang and HutangHistoryRow are declared
// elsewhere.

private fun onJumlahChange(jumlahDelegate: MutableState<String>, it: String) {
    setJumlah(jumlahDelegate, it)
}

/**
 * With balance 150000, input "150000" is paid, while "200000", "0", "-5" or "abc" are silently
 * ignored. No message is shown for a rejected amount.
 */
private fun confirmPayment(
    balance: Double,
    scope: CoroutineScope,
    jumlahDelegate: MutableState<String>,
    hutangDao: HutangExpedisiDao,
    loadData: (ExpedisiEntity) -> Unit,
    showBayarDialogDelegate: MutableState<Boolean>,
    metodeDelegate: MutableState<String>,
    noRefDelegate: MutableState<String>,
    keteranganBayarDelegate: MutableState<String>
) {
    val d = getJumlah(jumlahDelegate).toDoubleOrNull()
    val j = d ?: 0.0
    // Only pay amounts that are positive and do not exceed the outstanding debt
    if (j > 0.0 && j <= balance) {
        // The payment runs in the caller's scope, so confirmPayment returns before bayarHutang
        // finishes, and cancelling that scope can stop it midway.
        scope.launch {
            bayarHutang(
                hutangDao = hutangDao,
                jumlahBayar = j,
                loadData = loadData,
                showBayarDialogDelegate = showBayarDialogDelegate,
                metodeDelegate = metodeDelegate,
                noRefDelegate = noRefDelegate,
                keteranganBayarDelegate = keteranganBayarDelegate
            )
        }
    }
}

@Composable
private fun PaymentFormContent(
    balance: Double,
    jumlahDelegate: MutableState<String>,
    metodeDelegate: MutableState<String>,
    noRefDelegate: MutableState<String>,
    keteranganBayarDelegate: MutableState<String>
) {
    val jumlah = getJumlah(jumlahDelegate)
    val metode = getMetode(metodeDelegate)
    val noRef = getNoRef(noRefDelegate)
    val ket = getKeteranganBayar(keteranganBayarDelegate)

    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Hutang: ${formatCurrency(balance)}", style = MaterialTheme.typography.titleMedium, color = MaterialTheme.colorScheme.error)
        CustomInput(jumlah, onValueChange = { v -> onJumlahChange(jumlahDelegate, v) }, label = "Jumlah Bayar (Rp)*", modifier = Modifier.fillMaxWidth(), placeholder = "Nominal pembayaran")
        // The selected option string is stored as is, so the method is always one of these three
        // values unless the state is set elsewhere.
        CustomExposedDropdown(metode, onItemSelected = { v -> onMetodeChange(metodeDelegate, v) }, label = "Metode Bayar", options = listOf("TUNAI", "TRANSFER", "BG"), placeholder = "Metode pembayaran", isEnabled = true)
        CustomInput(noRef, onValueChange = { v -> onNoRefChange(noRefDelegate, v) }, label = "No. Referensi", modifier = Modifier.fillMaxWidth(), placeholder = "No. transfer/BG")
        CustomInput(ket, onValueChange = { v -> onKeteranganChange(keteranganBayarDelegate, v) }, label = "Keterangan", modifier = Modifier.fillMaxWidth(), placeholder = "Keterangan pembayaran")
    }
}

private fun LazyListScope.historyItems(
    historyListDelegate: MutableState<List<HutangExpedisiEntity>>
) {
    val list = getHistoryList(historyListDelegate)
    // No key is given, so rows are identified by position and shift when entries are inserted or
    // removed.
    items(list) { entry: HutangExpedisiEntity ->
        HutangHistoryRow(entry = entry)
    }
}

private fun onMetodeChange(metodeDelegate: MutableState<String>, it: String) {
    setMetode(metodeDelegate, it)
}

private fun onNoRefChange(noRefDelegate: MutableState<String>, it: String) {
    setNoRef(noRefDelegate, it)
}

private fun onKeteranganChange(keteranganBayarDelegate: MutableState<String>, it: String) {
    setKeteranganBayar(keteranganBayarDelegate, it)
}

@Composable
private fun HistorySection(historyListDelegate: MutableState<List<HutangExpedisiEntity>>) {
    val history = getHistoryList(historyListDelegate)
    // An empty history shows a placeholder text instead of an empty LazyColumn.
    if (history.isEmpty()) {
        Text("Belum ada pembayaran", color = MaterialTheme.colorScheme.onSurfaceVariant)
    } else {
        LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            historyItems(historyListDelegate = historyListDelegate)
        }
    }
}
