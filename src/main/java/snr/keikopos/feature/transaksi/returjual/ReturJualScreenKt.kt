package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton

// Composables that build the top app bar of the return-sales screen: its title,
// its back button and its action buttons.
@Composable
private fun ReturJualTitle(state: ReturJualState) {
    Column {
        Text(
            state.let { if (it.showList) "Riwayat Retur Jual" else "Retur Jual" },
            fontWeight = FontWeight.Bold,
            style      = MaterialTheme.typography.titleMedium
        )
        // The transaction number is shown only on the input form, since the history list has no
        // single current return.
        if (!state.showList) {
            Text(
                state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * Back is two-level: from history it returns to the form, and only from the form does it call
 * onBack.
 */
@Composable
private fun ReturJualNavIcon(state: ReturJualState, viewModel: ReturJualViewModel, onBack: () -> Unit) {
    CustomIconButton(
        Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = {
            // From the history list go back to the input form; otherwise leave the screen
            if (state.showList) viewModel.toggleView() else onBack()
        },
        contentDescription = "Kembali",
        tint        = MaterialTheme.colorScheme.primary,
        size        = 60.dp,
        cornerRadiusDp = 12.dp,
        tooltipText = "Kembali",
    )
}

@Composable
private fun RowScope.ReturJualActions(state: ReturJualState, viewModel: ReturJualViewModel) {
    HelpButton("Retur Penjualan")
    // Both branches call toggleView, so this button always switches to whichever view is not
    // showing. Only its label, icon and tooltip change with showList.
    if (state.showList) CustomOutlinedButton(
        label   = "INPUT BARU",
        onClick = { viewModel.toggleView() },
        icon    = Icons.Filled.AddCircle,
        tooltip = "Buat retur jual baru",
    )
    else CustomOutlinedButton(
        label   = "RIWAYAT",
        onClick = { viewModel.toggleView() },
        icon    = Icons.AutoMirrored.Filled.List,
        tooltip = "Lihat riwayat retur jual",
    )
    // Keeps the last action button from touching the bar's end edge.
    Spacer(Modifier.width(CommonUiDimens.spacingSm))
}

@Composable
private fun ReturJualAppBar(state: ReturJualState, viewModel: ReturJualViewModel, onBack: () -> Unit) {
    // A transparent container lets the screen's own background show behind the bar instead of the
    // default surface colour.
    val colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    TopAppBar(
        title          = { ReturJualTitle(state) },
        navigationIcon = { ReturJualNavIcon(state, viewModel, onBack) },
        actions        = { ReturJualActions(state, viewModel) },
        colors         = colors
    )
}
