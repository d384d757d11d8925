package snr.keikopos.feature.transaksi.returbeli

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton

// Top app bar pieces of the retur beli screen: the bar's title, its back
// navigation icon and its action buttons.
@Composable
private fun TopAppBarTitle(state: ReturBeliState) {
    Column {
        Text(
            text = if (state.showList) "Riwayat Retur Beli" else "Retur Beli",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The transaction number of the retur being entered shows only on the input form, not on
        // the history list.
        if (!state.showList) {
            Text(
                text = state.returHead.noTrx,
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

// Back leaves the history list first; from the input form it leaves the screen
@Composable
private fun TopAppBarNavigationIcon(state: ReturBeliState, viewModel: ReturBeliViewModel, onBack: () -> Unit) {
    // The click lambda is keyed on state so it reads the current showList; keyed only on viewModel
    // it would keep acting on the view it first saw.
    CustomIconButton(
        imageVector = Icons.AutoMirrored.Outlined.ArrowBackIos,
        onClick = remember(state, viewModel, onBack) { {
            if (state.showList) viewModel.toggleView() else onBack()
        } },
        contentDescription = "Kembali",
        tint = MaterialTheme.colorScheme.primary,
        size = 60.dp,
        cornerRadius = 12.dp,
        tooltipText = "Kembali"
    )
}

@Composable
private fun RowScope.TopAppBarActions(state: ReturBeliState, viewModel: ReturBeliViewModel) {
    // Tombol Bantuan
    HelpButton(menuKey = "Retur Pembelian")

    // Both branches call toggleView; only the label and icon change, naming the view a tap
    // switches to.
    when {
        state.showList -> {
            CustomOutlinedButton(
                onClick = remember(viewModel) { { viewModel.toggleView() } },
                text = "INPUT BARU",
                leadingIcon = Icons.Default.AddCircle,
                contentDescription = "Buat retur beli baru"
            )
        }
        else -> {
            CustomOutlinedButton(
                onClick = remember(viewModel) { { viewModel.toggleView() } },
                text = "RIWAYAT",
                leadingIcon = Icons.AutoMirrored.Filled.List,
                contentDescription = "Lihat riwayat retur beli"
            )
        }
    }

    // The trailing spacer keeps the last button off the bar's end edge.
    Spacer(modifier = Modifier.width(CommonUiDimens.spacingSm))
}

// Transparent top app bar of the retur beli screen
@Composable
private fun ReturBeliTopAppBar(
    state: ReturBeliState,
    viewModel: ReturBeliViewModel,
    onBack: () -> Unit
) {
    TopAppBar(
        title = { TopAppBarTitle(state) },
        navigationIcon = { TopAppBarNavigationIcon(state, viewModel, onBack) },
        actions = { TopAppBarActions(state, viewModel) },
        colors = TopAppBarDefaults.topAppBarColors(containerColor = Color.Transparent)
    )
}
