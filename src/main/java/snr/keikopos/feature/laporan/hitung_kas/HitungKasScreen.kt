/*
 * Builds a cashier cash-count screen in Compose. It has a cashier picker, an opening-capital
 * field, a grid of denomination rows, a running total, and Print, SET Modal and Simpan Setoran
 * buttons. All state lives in one HitungKasViewModel that is remembered for the composition. The
 * UI reads its properties directly, and callbacks either write those properties or call its
 * methods. Messages flow one way: when the view model's message changes, its text is shown in a
 * snackbar and then cleared, and the pair's Boolean picks the toast level. An authorization dialog
 * driven by authState is drawn over the content, and Escape anywhere in the card calls onBack.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.shared.AuthorizationDialog
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

/**
 * onBack is the only way out of the screen: the top bar's back action and the Escape key both call
 * it, and the screen does no navigation of its own.
 */
@Composable
fun HitungKasScreen(onBack: () -> Unit) {
    // ── Dependencies ──────────────────────────────────────────────────
    val sessionManager       = LocalSessionManager.current
    // Both dependencies are read from composition locals, so the screen must be composed under
    // whatever provides LocalSessionManager and LocalRepositorySwitcher, and both are handed to
    // the view model when it is created.
    val repositorySwitcher   = LocalRepositorySwitcher.current

    // ── ViewModel ──────────────────────────────────────────────────────
    val viewModel = remember { HitungKasViewModel(sessionManager, repositorySwitcher) }

    // ── Focus Manager ──────────────────────────────────────────────────
    val focusManager = LocalFocusManager.current

    val denominations = viewModel.denominations
    // Remember compares its key with equals, so the index pairs are rebuilt only when the view
    // model exposes a list unequal to the previous one. For three denominations the result is
    // [(0,a),(1,b),(2,c)], and that index goes to each DenominationItem.
    val denominationsWithIndex = remember(denominations) {
        viewModel.denominations.mapIndexed { index, denom ->
            index to denom
        }
    }

    // ── Snackbar state lokal ───────────────────────────────────────────
    val snackbarHostState = remember { SnackbarHostState() }

    // ── Lifecycle ──────────────────────────────────────────────────────
    LaunchedEffect(Unit) {
        // Runs once on first composition and clears focus, so no input field starts out focused
        // when the screen opens.
        focusManager.clearFocus()
    }

    // ── Show message ───────────────────────────────────────────────────
    LaunchedEffect(viewModel.message) {
        // Only the text is used here. The Boolean half of the pair is read later by the snackbar
        // to choose Danger or Success.
        viewModel.message?.let { (text, _) ->
            snackbarHostState.showSnackbar(text)
            // showSnackbar suspends until the snackbar is dismissed, so the message is still set
            // while the toast is visible, and the level check in SnackbarHost can still read it.
            // Clearing afterwards sets the key to null, which relaunches this effect and does
            // nothing. It also lets the same message trigger the snackbar again later.
            viewModel.clearMessage()
        }
    }

    // ── UI ─────────────────────────────────────────────────────────────
    Column(Modifier.fillMaxSize()) {
        // The top bar sits outside the card, so the card below takes only the remaining height.
        CommonTopAppBar(
            title = "Hitung Kas Kasir",
            subtitle = "Perhitungan fisik uang di laci kasir",
            onBack = onBack
        )

        // weight(1f) lets the card fill all vertical space left under the top bar.
        CommonSurfaceCard(Modifier.weight(1f)) {
            // onPreviewKeyEvent runs on the way down from parent to child, so this Box sees Escape
            // before any focused text field inside it can consume the key.
            Box(
                Modifier
                    .fillMaxSize()
                    .onPreviewKeyEvent { event ->
                        // Escape kembali ke layar sebelumnya
                        if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) {
                            // Only the KeyDown event triggers navigation, so one press of Escape
                            // calls onBack once rather than once for down and once for up.
                            onBack()
                            // Returning true consumes Escape, so no child handles it after the
                            // screen has started closing.
                            true
                        } else {
                            // Every other key is passed on unchanged, so typing and Enter handling
                            // in the children still work.
                            false
                        }
                    }
            ) {
                // ── Konten utama ───────────────────────────────────────
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    // ── Header: User Kasir + Modal Awal ───────────────
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
                    ) {
                        // The dropdown is shown only when users exist, and with no users the modal
                        // field takes the whole row through its weight. A pick is matched back by
                        // userName, and with duplicate names find returns the first. The daily
                        // data is then fetched for the new selection, and the picker stays locked
                        // while canChangeUser is false.
                        if (viewModel.users.isNotEmpty()) {
                            CustomExposedDropdown(
                                modifier = Modifier.weight(1f),
                                value = viewModel.selectedUser?.userName ?: "",
                                onValueChange = {
                                    viewModel.selectedUser = viewModel.users.find { u -> u.userName == it }
                                    viewModel.fetchDailyUserData()
                                },
                                options = viewModel.users.map { it.userName },
                                label = "Pilih User Kasir",
                                contentDescription = "Pilih user kasir untuk ditampilkan datanya",
                                isEnabled = viewModel.canChangeUser,
                            )
                        }

                        // The field stores digits only, so pasting "1.500.000" stores "1500000".
                        // ThousandSeparatorTransformation adds separators for display only. The
                        // field is disabled once isModalSet is true, which freezes the opening
                        // capital.
                        CustomInput(
                            modifier = Modifier
                                .weight(1f)
                                .onPreviewKeyEvent { event ->
                                    // Enter pindah ke field berikutnya
                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                        // Hardware Enter moves focus to the next field instead of
                                        // reaching the text field, matching the ImeAction.Next
                                        // handler used by soft keyboards.
                                        focusManager.moveFocus(FocusDirection.Next)
                                        // Consuming Enter keeps it from reaching the single-line
                                        // input as a key event.
                                        true
                                    } else {
                                        false
                                    }
                                },
                            value = viewModel.modal,
                            onValueChange = { viewModel.modal = it.filter(Char::isDigit) },
                            label = "Modal Awal",
                            contentDescription = "Modal awal kasir sebelum perhitungan",
                            enabled = !viewModel.isModalSet,
                            keyboardOptions = KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction = ImeAction.Next
                            ),
                            keyboardActions = KeyboardActions(onNext = { focusManager.moveFocus(FocusDirection.Next) }),
                            visualTransformation = ThousandSeparatorTransformation(),
                            fontWeight = FontWeight.ExtraBold,
                            textAlign = TextAlign.End
                        )
                    }

                    // This space is added on top of the Column's spacedBy gap, so the header is
                    // set further apart from the grid than other rows are.
                    Spacer(Modifier.height(CommonUiDimens.spacingLg))

                    // ── Grid denominasi ────────────────────────────────
                    val gridCells = if (CommonUiDimens.isWideScreen())
                        // Wide screens always get two columns. Otherwise Adaptive fits as many
                        // columns of at least 300dp as the width allows, for example two on a
                        // 640dp-wide grid and one on a 590dp-wide grid.
                        GridCells.Fixed(2) else GridCells.Adaptive(300.dp)

                    // weight(1f) bounds the grid's height, so the rows scroll inside it while the
                    // total and buttons stay visible below.
                    LazyVerticalGrid(
                        modifier = Modifier.weight(1f),
                        columns = gridCells,
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingLg)
                    ) {
                        // No key is given, so items are identified by position, and the index
                        // comes from the remembered pairs rather than from the grid.
                        items(denominationsWithIndex) { (index, denom) ->
                            DenominationItem(index, denom, viewModel, focusManager)
                        }
                    }

                    // The divider separates the scrolling rows from the fixed total section.
                    HorizontalDivider(
                        modifier = Modifier.padding(vertical = CommonUiDimens.spacingXs)
                    )

                    // ── Total & Tombol ─────────────────────────────────
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            "TOTAL PERHITUNGAN",
                            style = MaterialTheme.typography.titleLarge,
                            fontWeight = FontWeight.Bold
                        )
                        // grandTotal is formatted with the same thousand separator used by the
                        // modal field, so both amounts read the same way.
                        Text(
                            text = formatThousandSeparator(viewModel.grandTotal),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Black,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }

                    // Each button takes an equal share of the width through weight(1f). SET Modal
                    // and Simpan Setoran both read the same isLoading flag, so both show loading
                    // while either one is running, and Print shows no loading state.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm, Alignment.End)
                    ) {
                        // Tombol Print
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            text = "Print",
                            icon = Icons.Default.Print,
                            containerColor = orangeMaterial,
                            onClick = { viewModel.print() },
                            contentDescription = "Cetak laporan hitung kas"
                        )

                        // Tombol SET Modal
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            text = "SET Modal",
                            icon = Icons.Default.AttachMoney,
                            containerColor = if (viewModel.isModalSet)
                                Color.Gray
                            else
                                MaterialTheme.colorScheme.primary,
                            onClick = { viewModel.requestSetModal { } },
                            contentDescription = "Tetapkan modal awal kasir",
                            isLoading = viewModel.isLoading
                        )

                        // Tombol Simpan Setoran
                        CustomButton(
                            modifier = Modifier.weight(1f),
                            text = "Simpan Setoran",
                            icon = Icons.Default.Save,
                            containerColor = successSoft,
                            onClick = { viewModel.setSetoran { } },
                            contentDescription = "Simpan data setoran kas",
                            isLoading = viewModel.isLoading
                        )
                    }
                }

                // Auth dialog — muncul di atas konten
                AuthorizationDialog(
                    viewModel.authState,
                    viewModel::updateAuthUsername,
                    viewModel::updateAuthPassword,
                    viewModel::authorize,
                    viewModel::dismissAuth
                )

                // ── Toast / Snackbar — di bawah Box, di atas semua konten ──
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter)
                ) { data ->
                    CustomToastSnackbar(
                        data = data,
                        level = if (viewModel.message?.second == true) ToastLevel.Danger else ToastLevel.Success
                    )
                }
            }
        }
    }
}
