/*
 * Renders a payment and top-up panel that reads `PenjualanState` and sends every user action to
 * `PenjualanViewModel` extension functions; it keeps none of the view model's state itself.
 * Category buttons, the Tipe dropdown, the number and code fields and the action buttons all call
 * view-model methods. The resulting `mopulResponseText` and `mopulSaldo` then flow back through
 * state into the response box and the balance card. The Tipe text value is owned by the caller
 * through `serviceTFV` and `onServiceTFVChange`. The caller-supplied `noHpFocusRequester` links a
 * committed Tipe choice to the number field, and the only local state is the raw/pretty toggle.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FormatIndentDecrease
import androidx.compose.material.icons.filled.Code
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.transaksi.penjualan.PenjualanState
import snr.keikopos.feature.transaksi.penjualan.PenjualanViewModel
import snr.keikopos.feature.transaksi.penjualan.buyMopul
import snr.keikopos.feature.transaksi.penjualan.checkMopulDummy
import snr.keikopos.feature.transaksi.penjualan.checkMopulSaldo
import snr.keikopos.feature.transaksi.penjualan.checkMopulStatus
import snr.keikopos.feature.transaksi.penjualan.reloadMopulPriceList
import snr.keikopos.feature.transaksi.penjualan.selectPascaBayarCategory
import snr.keikopos.feature.transaksi.penjualan.selectPBBCategory
import snr.keikopos.feature.transaksi.penjualan.selectPDAMCategory
import snr.keikopos.feature.transaksi.penjualan.selectFinanceCategory
import snr.keikopos.feature.transaksi.penjualan.selectInternetTVCategory
import snr.keikopos.feature.transaksi.penjualan.selectPrabayarCategory
import snr.keikopos.feature.transaksi.penjualan.togglePostpaidList
import snr.keikopos.feature.transaksi.penjualan.onKodePulsaInputChange
import snr.keikopos.feature.transaksi.penjualan.onNoHpInputChange
import snr.keikopos.feature.transaksi.penjualan.updateFocusTarget
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomSuggestAppendDropdown

/**
 * Picks a filled `CustomButton` when `state.selectedCategory` equals this label and an outlined
 * one otherwise. Highlighting therefore depends on the view model storing exactly the same text:
 * after `selectPDAMCategory` it must hold "PDAM" for that button to light up, and a null or
 * unmatched category leaves every button outlined.
 */
@Composable
fun ServiceGridButton(
    label: String,
    state: PenjualanState,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isSelected = state.selectedCategory == label
    if (isSelected) {
        CustomButton(
            text = label,
            onClick = onClick,
            modifier = modifier,
            contentDescription = "Pilih kategori $label"
        )
    } else {
        CustomOutlinedButton(
            text = label,
            onClick = onClick,
            modifier = modifier,
            contentDescription = "Pilih kategori $label"
        )
    }
}

/**
 * All actions go through `viewModel`, while `serviceTFV` is hoisted to the caller. The caller must
 * attach nothing else to `noHpFocusRequester`, because this function binds it to the number field
 * and calls `requestFocus` on it when a Tipe value is committed.
 */
@Composable
fun PpobContent(
    state: PenjualanState,
    viewModel: PenjualanViewModel,
    serviceTFV: TextFieldValue,
    onServiceTFVChange: (TextFieldValue) -> Unit,
    noHpFocusRequester: FocusRequester
) {
    // Every child keeps its natural height except the response `Surface`, whose `weight(1f)` gives
    // it whatever vertical space is left over.
    Column(modifier = Modifier.fillMaxSize()) {
        
        // Header: IAK.id, Login API, Reload
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            CustomOutlinedButton(
                text = "IAK.id",
                onClick = { },
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp),
                color = MaterialTheme.colorScheme.error
            )
            CustomOutlinedButton(
                text = "Login API",
                onClick = { },
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp),
                color = MaterialTheme.colorScheme.primary
            )
            // Reload is the only header button wired to the view model; it calls
            // `reloadMopulPriceList`.
            CustomOutlinedButton(
                text = "Reload",
                onClick = { viewModel.reloadMopulPriceList() },
                modifier = Modifier
                    .weight(1f)
                    .height(30.dp),
                color = MaterialTheme.colorScheme.tertiary
            )
        }
        
        Spacer(Modifier.height(12.dp))

        // Category grid
        Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            // Column 1: Prabayar, Pascabayar
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                // Each category button receives a bound method reference as its `() -> Unit` click
                // handler, so a click calls the matching select function directly on `viewModel`.
                ServiceGridButton("Prabayar", state, viewModel::selectPrabayarCategory, Modifier.fillMaxWidth().height(38.dp))
                ServiceGridButton("Pascabayar", state, viewModel::selectPascaBayarCategory, Modifier.fillMaxWidth().height(38.dp))
            }
            
            // Middle columns: Internet TV, Finance
            ServiceGridButton("Internet TV", state, viewModel::selectInternetTVCategory, Modifier.weight(1f).height(80.dp).fillMaxWidth())
            // Like the Internet TV button above, this button is 80dp tall. That matches the
            // stacked side columns: 38dp + 4dp spacing + 38dp = 80dp, so the grid's top and bottom
            // edges line up.
            ServiceGridButton("Finance", state, viewModel::selectFinanceCategory, Modifier.weight(1f).height(80.dp).fillMaxWidth())
            
            // Column 2: PDAM, PBB
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
                ServiceGridButton("PDAM", state, viewModel::selectPDAMCategory, Modifier.fillMaxWidth().height(38.dp))
                ServiceGridButton("PBB", state, viewModel::selectPBBCategory, Modifier.fillMaxWidth().height(38.dp))
            }
        }

        // The Tipe dropdown below suggests the second element of each `availableServices` pair.
        // Committing a value calls `requestFocus` on `noHpFocusRequester`, which works only
        // because that requester is attached to the number field further down.
        Spacer(Modifier.height(12.dp))

        // Selector Tipe
        CustomSuggestAppendDropdown(
            value = serviceTFV,
            onValueChange = onServiceTFVChange,
            label = "Tipe",
            suggestions = state.availableServices.map { it.second },
            onValueCommitted = { noHpFocusRequester.requestFocus() },
            isEnabled = true,
        )

        Spacer(Modifier.height(8.dp))

        // The weights 1 and 0.6 split the row width 1/1.6 = 62.5% for the number field and 37.5%
        // for the code field, minus the 8dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(modifier = Modifier.weight(1f)) {
                // Input is capped at 16 characters, and each edit is forwarded to
                // `onNoHpInputChange`.
                CustomInput(
                    value = state.noHpInput,
                    onValueChange = viewModel::onNoHpInputChange,
                    label = "No. HP/IDPEL",
                    modifier = Modifier
                        .fillMaxWidth()
                        .focusRequester(noHpFocusRequester),
                    maxLength = 16,
                    onFocusChanged = { focusState ->
                        if (focusState.isFocused) {
                            // Only gaining focus is reported, so losing focus leaves the view
                            // model's focus target at `NoHp` until another field changes it.
                            viewModel.updateFocusTarget(PenjualanState.FocusTarget.NoHp)
                        }
                    },
                    contentDescription = "Nomor HP atau IDPEL"
                )
            }
            Column(modifier = Modifier.weight(0.6f)) {
                // The code field's trailing search icon calls `checkMopulDummy`; the field itself
                // only forwards edits to `onKodePulsaInputChange`.
                CustomInput(
                    value = state.kodePulsaInput,
                    onValueChange = viewModel::onKodePulsaInputChange,
                    label = "Kode",
                    modifier = Modifier.fillMaxWidth(),
                    maxLength = 16,
                    trailingIcon = {
                        CustomIconButton(
                            icon = Icons.Filled.Search,
                            onClick = viewModel::checkMopulDummy,
                            contentDescription = "Cari",
                            tooltip = "Cari produk PPOB"
                        )
                    },
                    contentDescription = "Kode produk PPOB"
                )
            }
        }

        Spacer(Modifier.height(12.dp))
        
        // Big Button: Beli
        val buttonText = if (state.selectedCategory == "Prabayar") "Beli" else "Cek Tagihan"
        // The label reads "Beli" only when the category is exactly "Prabayar" and "Cek Tagihan"
        // for every other value, including null. The same `buyMopul` call runs in both cases; only
        // the label changes here.
        CustomButton(
            text = buttonText,
            onClick = { viewModel.buyMopul() },
            modifier = Modifier.fillMaxWidth().height(38.dp),
            contentDescription = "Beli atau cek tagihan PPOB"
        )
        
        Spacer(Modifier.height(8.dp))
        
        // Secondary Buttons: Cek Status Prepaid, Bayar/Cek Pasca
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Calls `checkMopulStatus` with no arguments, so any input it needs is taken from
            // view-model state rather than passed in from this screen.
            CustomButton(
                text = "Cek Status Prepaid",
                onClick = { viewModel.checkMopulStatus() },
                modifier = Modifier.weight(1f).height(38.dp),
                contentDescription = "Cek status prepaid"
            )
            // Calls `togglePostpaidList`; this screen does not read any list-visibility flag
            // itself.
            CustomButton(
                text = "Bayar/Cek Pasca",
                onClick = { viewModel.togglePostpaidList() },
                modifier = Modifier.weight(1f).height(38.dp),
                contentDescription = "Bayar atau cek pasca bayar"
            )
        }
        
        Spacer(Modifier.height(12.dp))
        
        // Response area: pretty-printed JSON unless raw view is on
        val clipboardManager = LocalClipboardManager.current
        // The raw/pretty choice lives only in this composition, starts as pretty and is lost when
        // the panel leaves composition.
        var showRaw by remember { mutableStateOf(false) }
        // The pretty-printing `Json` instance is remembered so its configuration is built once
        // rather than on every recomposition.
        val json = remember { Json { prettyPrint = true } }
        // The text is recomputed only when the response text or the toggle changes, so large
        // responses are not reparsed on unrelated recompositions.
        val displayedText = remember(state.mopulResponseText, showRaw) {
            if (showRaw) state.mopulResponseText
            else {
                try {
                    // The text is parsed with the default `Json` and re-encoded with
                    // `prettyPrint`, so `{"a":1}` becomes an indented multi-line object. Any text
                    // that fails to parse, such as a plain error message, drops to the catch and
                    // is shown unchanged.
                    val elem = Json.parseToJsonElement(state.mopulResponseText)
                    json.encodeToString(JsonElement.serializer(), elem)
                } catch (e: Exception) {
                    state.mopulResponseText
                }
            }
        }

        // `heightIn(min = 120.dp)` keeps the box visible even when the fields above leave less
        // than 120dp of remaining height.
        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f) // Take remaining space
                .heightIn(min = 120.dp),
            shape = MaterialTheme.shapes.extraSmall,
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.06f), 
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
        ) {
            Column(modifier = Modifier.fillMaxSize().padding(8.dp)) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    Text(text = "Response", style = MaterialTheme.typography.labelMedium)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Copies `displayedText`, so the clipboard gets whatever is currently
                        // shown: the pretty-printed form in pretty mode, or the original text in
                        // raw mode.
                        TextButton(onClick = {
                            clipboardManager.setText(androidx.compose.ui.text.AnnotatedString(displayedText))
                        }, contentPadding = PaddingValues(horizontal = 8.dp)) {
                        }

                        // The icon reflects the current mode: `Code` while raw text is shown and
                        // the indentation icon while the pretty form is shown. Clicking flips
                        // `showRaw`, which rekeys `displayedText`.
                        CustomIconButton(
                            icon = if (showRaw) Icons.Filled.Code else Icons.AutoMirrored.Filled.FormatIndentDecrease,
                            onClick = { showRaw = !showRaw },
                            contentDescription = "Toggle raw view",
                            tint = MaterialTheme.colorScheme.primary,
                            tooltip = "Toggle raw view"
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                // The `Box` scrolls vertically so long responses can be read. Wrapping the text in
                // `SelectionContainer` lets the user select part of it instead of copying
                // everything.
                Box(modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
                    SelectionContainer {
                            Text(
                                text = displayedText,
                                style = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                    }

                    // The spinner is drawn over the text inside the same `Box` rather than
                    // replacing it, so the previous response stays readable while a request runs.
                    if (state.isMopulProcessing) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(24.dp).align(Alignment.Center),
                            color = MaterialTheme.colorScheme.primary,
                            strokeWidth = 2.dp
                        )
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        // Show Saldo only if we have an API Key
        val iakApiKey = SessionManager.instance.getIakApiKey()
        // The key is read directly from `SessionManager` during composition. The balance card
        // appears only when that key is neither null nor blank, so without a key the user has no
        // way to call `checkMopulSaldo` from here.
        if (!iakApiKey.isNullOrBlank()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.small,
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
            ) {
                Column(
                    modifier = Modifier.padding(12.dp), 
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text("Saldo IAK", style = MaterialTheme.typography.labelSmall)
                    // A null or blank balance shows "---" rather than an empty line, so the card
                    // keeps its height before the first check.
                    Text(
                        text = if (state.mopulSaldo.isNullOrBlank()) "---" else state.mopulSaldo, 
                        fontWeight = FontWeight.Bold, 
                        style = MaterialTheme.typography.titleMedium
                    )
                    // A thin bar under the balance shows while `isCheckingSaldo` is true. The Cek
                    // Saldo button below stays in the layout either way.
                    if (state.isCheckingSaldo) {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth().height(2.dp))
                    }
                    
                    // Always show the Check Saldo button.
                    CustomButton(
                        text = "Cek Saldo",
                        onClick = { viewModel.checkMopulSaldo() },
                        modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                        contentDescription = "Cek saldo IAK"
                    )
                }
            }
        }
    }
}
