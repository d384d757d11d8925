package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.TextFieldValue
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.feature.transaksi.penjualan.ui.StickySummary
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar

@Composable
private fun PenjualanTopAppBar(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
) {
    // Transparent so the gradient behind the bar shows through.
    val topColors = TopAppBarDefaults.topAppBarColors(
        containerColor = Color.Transparent,
    )
    // The actions slot passes its own receiver on as scope, so topAppBarActions can lay out items
    // in the bar's action row.
    TopAppBar(
        title = { topAppBarTitle(state) },
        navigationIcon = { topAppBarNavigation(viewModel, requestClose, onBack) },
        actions = {
            topAppBarActions(
                state = state,
                viewModel = viewModel,
                discAkhirFocusRequester = discAkhirFocusRequester,
                cashFocusRequester = cashFocusRequester,
                noHpFocusRequester = noHpFocusRequester,
                navigator = navigator,
                showPpobPanel = showPpobPanel,
                isWideScreen = isWideScreen,
                showPpobSheet = showPpobSheet,
                scope = this,
            )
        },
        colors = topColors,
    )
}

@Composable
private fun PenjualanTopBarGradient(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    requestClose: MutableState<Boolean>,
    onBack: () -> Unit,
    discAkhirFocusRequester: FocusRequester,
    cashFocusRequester: FocusRequester,
    noHpFocusRequester: FocusRequester,
    navigator: Navigator,
    showPpobPanel: Boolean,
    isWideScreen: State<Boolean>,
    showPpobSheet: MutableState<Boolean>,
) {
    // Draws the shared gradient behind the bar. It shows through only because the bar's container
    // colour is transparent.
    CommonTopBarGradient {
        PenjualanTopAppBar(
            state = state,
            viewModel = viewModel,
            requestClose = requestClose,
            onBack = onBack,
            discAkhirFocusRequester = discAkhirFocusRequester,
            cashFocusRequester = cashFocusRequester,
            noHpFocusRequester = noHpFocusRequester,
            navigator = navigator,
            showPpobPanel = showPpobPanel,
            isWideScreen = isWideScreen,
            showPpobSheet = showPpobSheet,
        )
    }
}

@Composable
private fun PenjualanStickySummary(
    state: PenjualanState,
    isWideScreen: State<Boolean>,
    showPaymentSheet: MutableState<Boolean>,
) {
    // Only on narrow screens outside the history view.
    if (!isWideScreen.value) {
        if (!state.showHistory) {
            StickySummary(
                state = state,
                onClick = remember {
                    {
                        showPaymentSheet.value = true
                    }
                },
            )
        }
    }
}

@Composable
private fun PenjualanSnackbarToast(
    state: PenjualanState,
    data: SnackbarData,
) {
    // The toast level is read from the current state each time the snackbar is drawn, not from the
    // snackbar data. A change to toastLevel while a message is visible restyles that message.
    CustomToastSnackbar(
        snackbarData = data,
        toastLevel = state.toastLevel,
    )
}

@Composable
private fun PenjualanSnackbarHost(
    snackbarHostState: SnackbarHostState,
    state: PenjualanState,
) {
    // Every snackbar from this host is rendered as the custom toast instead of the default
    // snackbar.
    SnackbarHost(
        hostState = snackbarHostState,
        snackbar = { snackbarData -> PenjualanSnackbarToast(state, snackbarData) },
    )
}

/**
 * Keeps the full TextFieldValue, including cursor and selection, in local state, while the view
 * model receives only the text.
 */
private fun onServiceTextChanged(
    viewModel: PenjualanViewModel,
    serviceTFV: MutableState<TextFieldValue>,
    it: TextFieldValue,
) {
    serviceTFV.value = it
    viewModel.onServiceSelect(it.text)
}
