package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.CariAkun
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar

// Snackbar host, account search sheet and history sheet of the cash-in screen.
// Members used here and declared elsewhere in this file:
// fun HistorySection(viewModel: KasMasukViewModel, modifier: Modifier = Modifier)
// fun setShowCariAkun(showCariAkun: MutableState<Boolean>, value: Boolean)
// fun setShowHistoryDialog(showHistoryDialog: MutableState<Boolean>, value: Boolean)

private fun onKodeAkunPicked(
    viewModel: KasMasukViewModel,
    showCariAkun: MutableState<Boolean>,
    kode: String,
    nama: String
) {
    // The selection reaches the view model before the sheet is closed, so the chosen code and name
    // are stored even though the sheet leaves composition.
    viewModel.onKodeAkunSelected(kode, nama)
    setShowCariAkun(showCariAkun, false)
}

@Composable
private fun ColumnScope.CariAkunSheet(
    viewModel: KasMasukViewModel,
    showCariAkun: MutableState<Boolean>
) {
    // Has no key, so the same dismiss lambda is reused on every recomposition.
    val onDismiss = remember { { setShowCariAkun(showCariAkun, false) } }
    // Keyed only on viewModel, so CariAkun receives the same lambda across recompositions until
    // the view model changes.
    val onSelect: (String, String) -> Unit = remember(viewModel) {
        { kode, nama ->
            onKodeAkunPicked(viewModel, showCariAkun, kode, nama)
        }
    }

    CariAkun(
        onDismiss = onDismiss,
        onSelectAkun = onSelect
    )
}

@Composable
private fun ColumnScope.HistorySheet(
    viewModel: KasMasukViewModel,
    showHistoryDialog: MutableState<Boolean>
) {
    Column(modifier = Modifier.padding(16.dp)) {
        // The title and close button appear only on wide screens. Narrow screens show just the
        // list.
        if (CommonUiDimens.isWideScreen()) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Histori Kas Masuk",
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleLarge
                )
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = remember { { setShowHistoryDialog(showHistoryDialog, false) } },
                    tooltipText = "Tutup",
                    contentDescription = "Tutup dialog histori"
                )
            }
            Spacer(modifier = Modifier.height(16.dp))
        }

        // Weight comes from the inner Column's scope, so the history list takes the height left
        // below the header.
        HistorySection(
            viewModel = viewModel,
            modifier = Modifier.weight(1f)
        )
    }
}

@Composable
private fun KasMasukSnackbar(
    state: KasMasukState,
    data: SnackbarData
) {
    // The toast level comes from the screen state, not from the snackbar data.
    CustomToastSnackbar(data = data, level = state.toastLevel)
}
