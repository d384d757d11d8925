package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel

@Composable
private fun RowScope.topBarActions(
    state: PembelianState,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    // The help button is shown at every screen width, ahead of the other actions.
    HelpButton("Pembelian")
    // Wide screens get actions built from the full state and view model. Narrow screens get a
    // compact set wired through callbacks.
    if (isWideScreen.value) {
        PembelianLandscapeActions(state, viewModel)
    } else {
        PembelianPortraitActions(
            onFindBarang = { viewModel.openFindBarang() },
            onToggleView = { viewModel.toggleView() },
            isListView = state.showList,
            onExportTemplate = { viewModel.exportUnitTemplate() },
            onImportUnit = { viewModel.startUnitImport() },
            onOcrImport = { viewModel.startOcrFaktur() },
            onExcelImport = { viewModel.startExcelImport() }
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun pembelianTopAppBar(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    // A transparent container lets whatever CommonTopBarGradient draws behind the bar stay
    // visible.
    val topBarColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent
    )

    TopAppBar(
        title = {
            topBarTitle(state)
        },
        navigationIcon = {
            topBarNavigation(handleBack)
        },
        actions = { topBarActions(state, viewModel, isWideScreen) },
        colors = topBarColors
    )
}

@Composable
private fun pembelianTopBarGradient(
    state: PembelianState,
    handleBack: () -> Unit,
    viewModel: PembelianViewModel,
    isWideScreen: State<Boolean>,
) {
    CommonTopBarGradient {
        pembelianTopAppBar(state, handleBack, viewModel, isWideScreen)
    }
}

@Composable
private fun pembelianStickyArea(
    state: PembelianState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
) {

    // The sticky summary appears only on narrow screens and only in the entry view, not the list.
    // The pay button here just sets showPaymentSheet, and the caller shows the sheet.
    if (!isWideScreen.value) {
        if (!state.showList) {
            PembelianStickySummary(
                state = state,
                onPayClick = { showPaymentSheet.value = true },
                isProcessing = state.isSaving
            )
        }
    }
}

@Composable
private fun snackbarContent(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    // The level is read from toastLevel when the snackbar draws, so set it before showing a
    // message. Otherwise the message gets whatever level was set last.
    CustomToastSnackbar(snackbarData = data, level = toastLevel.value)
}

@Composable
private fun pembelianSnackbarHost(
    snackbarHostState: SnackbarHostState,
    toastLevel: MutableState<ToastLevel>
) {
    SnackbarHost(hostState = snackbarHostState) { data ->
        snackbarContent(toastLevel, data)
    }
}

/**
 * These history helpers only forward to editHistory, deleteHistory, undeleteHistory and openDetail
 * with the same arguments.
 */
private fun editHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = editHistory(viewModel, head)

private fun deleteHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = deleteHistory(viewModel, head)

private fun undeleteHistoryItem(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = undeleteHistory(viewModel, head)

private fun openHistoryItemDetail(viewModel: PembelianViewModel, head: snr.keikopos.models.BeliHeadModel) = openDetail(viewModel, head)
