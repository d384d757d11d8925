package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.resep.ResepForm
import snr.keikopos.global.CustomIconButton

private fun penjualanBatchSelect(viewModel: PenjualanViewModel, noBatch: String, tglExpired: String) {
    viewModel.onBatchDialogSelect(noBatch, tglExpired)
}

@Composable
private fun ColumnScope.penjualanResepSheet(
    state: PenjualanState,
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    showResepSheet: MutableState<Boolean>
) {
    // Dismissing and saving both hide the sheet by clearing showResepSheet, whose value belongs to
    // the caller.
    ResepForm(
        onDismiss = { showResepSheet.value = false },
        onSave = { updated ->
            // Blocks until the prescription details are stored, then closes the sheet
            kotlinx.coroutines.runBlocking { penjualanSaveDetails(updated, state, sessionManager) }
            showResepSheet.value = false
        },
        snackbarHostState = snackbarHostState
    )
}

@Composable
private fun penjualanTitle(state: PenjualanState) {
    // Both lines are capped at one line with an ellipsis, so a long transaction number cannot
    // wrap.
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Text("Penjualan", overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(
            state.noTrx,
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodyMedium,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }
}

@Composable
private fun penjualanBackButton(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>?,
    onBack: () -> Unit
) {
    CustomIconButton(
        icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = {
            when {
                // Back acts in priority order. An open history view is closed first and the screen
                // stays. Otherwise a supplied requestClose flag is raised so the caller decides
                // whether to close. Only when requestClose is null does onBack run directly.
                state.showHistory -> viewModel.toggleHistory()
                requestClose != null -> requestClose.value = true
                else -> onBack()
            }
        },
        tooltip = "Kembali",
        size = 60.dp,
        padding = 12.dp,
        contentDesc = "Kembali"
    )
}
