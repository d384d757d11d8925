/*
 * Renders a cash-in entry form whose values all come from the view model's state and whose edits,
 * saves, dialog closes and resets all go back to the view model as calls. Keyboard flow runs F5 on
 * the account field to the account search popup, Enter in the amount field to the note field, and
 * Enter in the note field to a save. Two screen-local flags open the account search and history
 * popups, while the error, success and loading overlays follow flags in the view model state.
 * Picking a history entry closes its popup, runs onNavigateToList, then passes the chosen id to
 * the view model.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.AccessTime
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDateTimeString

@Composable
fun KasMasukScreen(
    viewModel: KasMasukViewModel,
    onNavigateToList: () -> Unit,
    onNavigateToAdd: () -> Unit
) {
    // Every field below reads this snapshot, so typed text only shows once the view model emits
    // new state; the amount field, for example, shows an empty string for null or 0.0 and a
    // truncated whole number otherwise, so 1500.75 displays as 1500.
    val state by viewModel.state.collectAsState()
    // Set true from three places on the account field (the F5 key, a click on the field, the
    // search icon) and set false only on dismiss or after a selection.
    var showCariAkun by remember { mutableStateOf(false) }
    var showHistoryDialog by remember { mutableStateOf(false) }

    // Track window width for responsiveness
    val configuration = LocalConfiguration.current
    // Keyed on the width so the comparison reruns only when it changes; 1000 dp counts as wide and
    // 999 dp as narrow, and wide screens hide the history button further down.
    val isWideScreen = remember(configuration.screenWidthDp) {
        configuration.screenWidthDp >= 1000
    }

    // Refs for Focus
    val focusRequesterKode = remember { FocusRequester() }
    // Attached to the amount field so other code paths can move focus onto it.
    val focusRequesterJumlah = remember { FocusRequester() }
    // Target of Enter in the amount field; the request is made from a key handler, after
    // composition has attached this requester to the note field.
    val focusRequesterKet = remember { FocusRequester() }

    // Scaffold content gets the top-bar inset as padding; the error, success and loading overlays
    // are declared after the form Box inside the same content, so they are drawn over it.
    Scaffold(
        topBar = {
            KeikoTopBar(
                title = "Kas Masuk",
                onBack = {},
                backContentDescription = "Tutup/Kembali",
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface
                )
            )
        }
    ) { padding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .imePadding()
        ) {
            // 1. FORM CARD
                Card(
                    modifier = Modifier
                        .fillMaxSize(),
                    shape = RoundedCornerShape(8.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
                ) {
                    // Vertical scroll keeps all fields reachable when imePadding on the parent
                    // shrinks the space while the keyboard is open.
                    Column(
                        modifier = Modifier
                            .padding(CommonUiDimens.spacingMd)
                            .verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        // Header in Form
                        Text(
                            text = "Input Transaksi",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )



                        // Transaction Details (No Trx, Tanggal)
                        Column(verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("No. Trx:", style = MaterialTheme.typography.bodyMedium)
                                // A transaction with no number yet shows a dash rather than an
                                // empty cell.
                                Text(state.kasTrx.noTrx ?: "-", fontWeight = FontWeight.Bold)
                            }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.Top
                            ) {
                                Text("Tanggal:", style = MaterialTheme.typography.bodyMedium)
                                // The raw tanggal value from state is handed to the shared
                                // formatter, so its display format follows that helper.
                                Text(formatDateTimeString(state.kasTrx.tanggal))
                            }
                        }

                        // Separates the read-only transaction header from the editable fields.
                        HorizontalDivider()

                        // Kode Akun (read-only, chosen through the search popup)
                        CustomInput(
                            value = state.kasTrx.kodeAkun ?: "",
                            onValueChange = { },
                            label = "Kode Akun (F5)",
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequesterKode)
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.F5) {
                                        // Only a KeyDown of F5 opens the search; the matching
                                        // KeyUp and every other key return false and reach the
                                        // field normally.
                                        showCariAkun = true
                                        // Returning true consumes the F5 press so the read-only
                                        // field does not also handle it.
                                        true
                                    } else {
                                        false
                                    }
                                }
                                .clickable { showCariAkun = true },
                            readOnly = true,
                            trailingIcon = {
                                IconButton(onClick = { showCariAkun = true }) {
                                    // Third way to open the account search, for touch users who
                                    // have no F5 key.
                                    Icon(Icons.Default.Search, contentDescription = "Cari Akun")
                                }
                            },
                            contentDescription = "Kode akun kas masuk, tekan F5 untuk mencari"
                        )

                        // Jumlah
                        CustomInput(
                            value = if ((state.kasTrx.jumlah ?: 0.0) == 0.0) "" else (state.kasTrx.jumlah ?: 0.0).toLong().toString(),
                            onValueChange = { viewModel.onJumlahChange(it) },
                            label = "Jumlah",
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequesterJumlah)
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // Enter moves focus to the note field instead of being
                                        // passed to the amount field.
                                        focusRequesterKet.requestFocus()
                                        // Consumed so the Enter key is not also delivered to the
                                        // amount field.
                                        true
                                    } else {
                                        false
                                    }
                                },
                            visualTransformation = ThousandSeparatorTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            contentDescription = "Jumlah kas masuk"
                        )

                        // Keterangan
                        CustomInput(
                            value = state.kasTrx.keterangan ?: "",
                            onValueChange = { viewModel.onKeteranganChange(it) },
                            label = "Keterangan",
                            modifier = Modifier
                                .fillMaxWidth()
                                .focusRequester(focusRequesterKet)
                                .onPreviewKeyEvent { event ->
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // Enter in the note field saves immediately, calling
                                        // saveTransaction without checking state.isSaving, which
                                        // is the flag that disables the button below.
                                        viewModel.saveTransaction()
                                        // Consumed so the Enter key does not also insert text into
                                        // the note field.
                                        true
                                    } else {
                                        false
                                    }
                                },
                            contentDescription = "Keterangan transaksi kas masuk"
                        )

                        Spacer(modifier = Modifier.weight(1f))

                        // Action Buttons
                        Button(
                            onClick = { viewModel.saveTransaction() },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = !state.isSaving,
                            shape = RoundedCornerShape(8.dp)
                        ) {
                            // While isSaving is true the button is disabled and swaps its label
                            // for a small 20 dp spinner tinted to stay visible on the primary
                            // color.
                            if (state.isSaving) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(20.dp),
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    strokeWidth = 2.dp
                                )
                            } else {
                                Text("Simpan Transaksi", fontWeight = FontWeight.Bold)
                            }
                        }

                        // History button only on narrow screens
                        if (!isWideScreen) {
                            // Only composed when isWideScreen is false, for example on a 600 dp
                            // wide window; the button just raises the local flag that opens the
                            // history popup.
                            CustomOutlinedButton(
                                text = "Lihat Histori",
                                onClick = { showHistoryDialog = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.Outlined.AccessTime,
                                contentDescription = "Tampilkan riwayat kas masuk"
                            )
                        }
                    }
                }
        }

        // Popups
        if (state.errorMessage != null) {
            // Stays on screen as long as errorMessage is non-null; both the OK and cancel actions
            // call clearError, and the message itself falls back to an empty string.
            ErrorAlertDialog(
                title = "Informasi",
                message = state.errorMessage ?: "",
                okText = "Tutup",
                onOkClick = { viewModel.clearError() },
                onCancelClick = { viewModel.clearError() }
            )
        }

        if (state.showSuccessDialog) {
            // All three exits (confirm, cancel and dismiss) call resetForNewTransaction, so "Input
            // Lagi" and "Tutup" have the same effect here.
            SnrAlertDialog(
                title = "Berhasil",
                confirmButtonText = "Input Lagi",
                cancelButtonText = "Tutup",
                onConfirm = { viewModel.resetForNewTransaction() },
                onCancel =  { viewModel.resetForNewTransaction() },
                onDismiss = { viewModel.resetForNewTransaction() },
            ) { Text("Transaksi kas masuk berhasil disimpan!") }
        }

        if (state.isLoading) {
            // Drawn last in the Scaffold content, so the 30 percent scrim and centered spinner sit
            // over the form while isLoading is true.
            Box(modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.scrim.copy(alpha = 0.3f)), contentAlignment = Alignment.Center) {
                CircularProgressIndicator()
            }
        }
    }

    // History Search Popup
    if (showHistoryDialog) {
        // Declared outside the Scaffold and driven only by the local flag; the "KM" module code is
        // passed through to the dialog, and on selection the dialog closes, navigation runs, then
        // the id is stored.
        KasTrxSearchDialog(
            onDismiss = { showHistoryDialog = false },
            onSelect = { trxId ->
                showHistoryDialog = false
                onNavigateToList()
                viewModel.setSelectedTrxId(trxId)
            },
            moduleCode = "KM"
        )
    }

    // Search Popup
    if (showCariAkun) {
        // The only path that changes the account code, since the field's own onValueChange ignores
        // input; the chosen kodeAkun is sent to the view model before the popup closes.
        KasTrxAkunSearchDialog(
            onDismiss = { showCariAkun = false },
            onSelect = { selectedAkun ->
                viewModel.onKodeAkunChange(selectedAkun.kodeAkun)
                showCariAkun = false
            }
        )
    }
}
