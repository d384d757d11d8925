/*
 * Builds the Compose screen for recording cash receipts, or cash payouts when isKeluar is true,
 * around a KasMasukViewModel whose state drives the form, focus moves, snackbar messages and the
 * authorization dialog. User actions go to the view model. One-shot state such as the focus target
 * and the toast message is cleared back through the view model once the screen has acted on it. A
 * focusable root Box intercepts Escape, F5 and Insert before its children see them. On wide
 * screens the history list sits beside the form; otherwise it opens in a sheet.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun KasMasukScreen(
    onBack: () -> Unit,
    isKeluar: Boolean = false
) {
    val sessionManager = LocalSessionManager.current
    val switcher = LocalRepositorySwitcher.current
    // Keyed on switcher and isKeluar, so a new view model, with fresh state, is built when either
    // changes; sessionManager is not a key, so a different session alone keeps the existing
    // instance.
    val viewModel = remember(switcher, isKeluar) { KasMasukViewModel(switcher, sessionManager, isKeluar) }
    val state = viewModel.state

    val wideScreen = AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val mainFocus = remember { FocusRequester() }

    // The MutableState object is kept besides the delegated var because CariAkunSheet receives the
    // state itself and can read or reset the flag directly.
    val showCariAkunState = remember { mutableStateOf(false) }
    var showCariAkun by showCariAkunState
    // Same pattern as the account-search flag: HistorySheet gets the MutableState so it can work
    // with the flag without a callback.
    val showHistoryDialogState = remember { mutableStateOf(false) }
    var showHistoryDialog by showHistoryDialogState // History Dialog State

    // FOCUS REQUESTERS
    val focusRequesterKode = remember { FocusRequester() }
    val focusRequesterJumlah = remember { FocusRequester() }
    val focusRequesterKet = remember { FocusRequester() }

    // Shortcut Keys Handler
    val onKeyEvent = remember(onBack) {
        { keyEvent: KeyEvent ->
            if (keyEvent.type == KeyEventType.KeyDown) {
                when (keyEvent.key) {
                    Key.Escape -> {
                        onBack()
                        true
                    }

                    Key.F5 -> {
                        showCariAkun = true
                        true
                    }

                    Key.Insert -> {
                        showHistoryDialog = true
                        true
                    }

                    else -> false
                }
            } else {
                false
            }
        }
    }

    // Runs once when the screen enters composition: the root Box takes focus so shortcuts work at
    // once, then history is loaded.
    LaunchedEffect(Unit) {
        // Set Initial Focus
        mainFocus.requestFocus()
        viewModel.loadHistory()
    }

    // Auto Focus Request from VM logic
    val focusTarget = state.focusTarget
    // Keyed on the target value; resetting it to null afterwards lets the view model ask for the
    // same field twice, e.g. JUMLAH then null then JUMLAH again relaunches this effect.
    LaunchedEffect(focusTarget) {
        when (state.focusTarget) {
            KasMasukState.FocusTarget.KODE_AKUN -> focusRequesterKode.requestFocus()
            KasMasukState.FocusTarget.JUMLAH -> focusRequesterJumlah.requestFocus()
            KasMasukState.FocusTarget.KETERANGAN -> focusRequesterKet.requestFocus()
            else -> {}
        }
        viewModel.updateFocusTarget(null)
    }

    // Handle Toast
    val toastMsg = state.toastMessage
    // showSnackbar suspends until the snackbar is dismissed, so consumeToast runs only after it
    // has been shown; a new message arriving meanwhile changes the key and cancels this effect.
    LaunchedEffect(toastMsg) {
        state.toastMessage?.let {
            snackbarHostState.showSnackbar(it)
            viewModel.consumeToast()
        }
    }

    // focusRequester is placed before focusable so mainFocus points at this Box; onPreviewKeyEvent
    // sees keys before any focused child does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent(onKeyEvent)
            .focusable()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {

            CommonTopAppBar(
                title = viewModel.judul,
                subtitle = if (isKeluar) "Pencatatan pengeluaran kas" else "Pencatatan penerimaan kas",
                onBack = onBack,
                actions = { }
            )

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .padding(CommonUiDimens.spacingMd),
                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
                verticalAlignment = Alignment.Top
            ) {
                // Form Input Section
                CommonSurfaceCard(
                    modifier = Modifier
                        .weight(if (wideScreen.value) 0.4f else 1f) 
                        .wrapContentHeight()
                ) {
                    // The two lambdas open the account search and the history sheet, the same
                    // actions as F5 and Insert.
                    formContent(state, focusRequesterKode, focusRequesterJumlah, viewModel, focusRequesterKet, { showCariAkun = true }, wideScreen, { showHistoryDialog = true })
                }

                // History Section (Wide Screen OR Dialog)
                if (wideScreen.value) {
                    HistorySection(
                        viewModel = viewModel,
                        modifier = Modifier
                            .weight(0.6f)
                            .fillMaxHeight()
                    )
                }
            }
        }

        // Snackbar
        val modifier = Modifier.align(Alignment.BottomCenter)
        // The custom snackbar also receives the current state, not only the message data.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = modifier.padding(bottom = 16.dp),
            snackbar = { snackbarData ->
                KasMasukSnackbar(state, snackbarData)
            }
        )

        // Cari Akun Sheet
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        if (showCariAkun) {
            // The account search takes 60% of the width on wide screens and 90% otherwise; the
            // history sheet always uses 90%.
            val sheetWidthFraction = if (wideScreen.value) 0.6f else 0.9f
            CommonResponsiveSheet(
                showCariAkun,
                onDismiss = { showCariAkun = false },
                sheetState = sheetState,
                isWideScreen = wideScreen.value,
                widthFraction = sheetWidthFraction
            ) {
                CariAkunSheet(viewModel, showCariAkunState)
            }
        }

        // History Dialog
        if (showHistoryDialog) {
            CommonResponsiveSheet(
                showHistoryDialog,
                onDismiss = { showHistoryDialog = false },
                sheetState = sheetState,
                isWideScreen = wideScreen.value,
                widthFraction = 0.9f
            ) {
                HistorySheet(viewModel, showHistoryDialogState)
            }
        }

        // Auth Dialog
        AuthorizationDialog(
            authState = state.authState,
            onUserSelected = viewModel::onAuthUserSelected,
            onPasswordChange = viewModel::onAuthPasswordChange,
            onConfirm = viewModel::confirmAuth,
            onDismiss = viewModel::closeAuth
        )
    }
}

/** Kas Keluar: the same form and history, journal Debit akun tujuan, Kredit Kas. */
@Composable
fun KasKeluarScreen(onBack: () -> Unit) {
    // Same screen with isKeluar true, which also changes the view-model key, the subtitle and
    // viewModel.judul.
    KasMasukScreen(onBack = onBack, isKeluar = true)
}
