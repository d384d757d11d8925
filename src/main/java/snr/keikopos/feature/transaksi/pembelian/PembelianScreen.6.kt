/*
 * Shows a modal prompt, while the view model's state has isDialogUpdateHargaJual set, that asks
 * whether to update selling prices after the purchase price of the selected item changed. The user
 * types a main selling price and sees a live margin against the per-smallest-unit HPP. They can
 * also edit per-customer-type prices and multi-unit prices, then update and continue, save prices,
 * or add without updating. Dialog-local Compose state holds these edits, and each action passes
 * them with the view model to top-level functions. Hardware Enter and IME actions move focus from
 * the main price through the multi-unit fields and commit on the last one.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlin.math.round
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel

/**
 * Material3 marks BasicAlertDialog as experimental, so the opt-in is required. Within this
 * composable, only viewModel.state and the dialog flag drive what is shown.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PembelianScreen(
    viewModel: PembelianViewModel,
    isTablet: Boolean,
    onNavigateToProfile: () -> Unit
) {
    // Reading .value during composition subscribes this composable to the flow, so every new state
    // emission recomposes the whole screen, including the margin and the lists below.
    val state = viewModel.state.collectAsState().value

    // This is remembered outside the dialog branch, so the typed main price survives the dialog
    // closing and reopening. Nothing here prefills it from state.
    var mainHargaJual by remember { mutableStateOf("") }

    // This requester is attached to the main price field through its modifier.
    val hargaJualFocus = remember { FocusRequester() }

    // Dialog konfirmasi update harga jual
    if (state.isDialogUpdateHargaJual != null) {
        val initialized = remember { mutableStateOf(false) }
        // This is a snapshot list, so replacing an element with set() in a row's onValueChange
        // recomposes that row. The rows below render and edit exactly its entries.
        val multiPriceList = remember { mutableStateListOf<BarangMultiPriceModel>() }
        // The key is the list size, so the same requesters are kept across recompositions and the
        // focusRequester modifiers stay bound to them. A new set is built only when the entry
        // count changes. The list therefore always has one requester per multiPriceList row, which
        // makes multiFocusRequesters[idx] below valid.
        val multiFocusRequesters = remember(multiPriceList.size) { List(multiPriceList.size) { FocusRequester() } }
        // The empty onDismissRequest ignores outside taps and the back press. The dialog leaves
        // only when the state flag clears.
        BasicAlertDialog(
            onDismissRequest = {
                // Dialog tidak ditutup dari luar
            },
            content = {
                Card(
                    modifier = Modifier
                        .widthIn(max = 520.dp)
                        .padding(CommonUiDimens.spacingMd)
                        .wrapContentHeight(),
                    shape = RoundedCornerShape(CommonUiDimens.cornerRadiusMd),
                    colors = CardDefaults.outlinedCardColors(
                        containerColor = MaterialTheme.colorScheme.background
                    )
                ) {
                    Column(
                        modifier = Modifier
                            .padding(20.dp)
                            .wrapContentHeight()
                    ) {
                        Text(
                            text = "Update Harga Jual?",
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge
                        )
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))
                        // The item name comes from state.selectedBarang, so the text tracks
                        // whichever item the view model currently holds.
                        Text(
                            text = "Harga beli berubah. Apakah Anda ingin memperbarui Harga Jual untuk ${state.selectedBarang.nama}?",
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

                        // Margin dihitung dari HPP per satuan terkecil
                        val hargaUtamaVal = mainHargaJual.toDoubleLocale()
                        // This turns the entered HPP into a per-smallest-unit cost. For example,
                        // inputHPP 12000 with konversi 12 gives 1000. A konversi of 0 gives 0
                        // instead of dividing by zero.
                        val hppVal = if (state.konversi != 0.0) state.inputHPP / state.konversi else 0.0
                        // This is a fractional margin over cost. For example, a price of 1250
                        // against a cost of 1000 gives 0.25, and 900 gives -0.1. A zero cost
                        // yields 0 rather than infinity.
                        val marginVal = if (hppVal != 0.0) (hargaUtamaVal - hppVal) / hppVal else 0.0

                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CustomInput(
                                value = mainHargaJual,
                                onValueChange = { mainHargaJual = it },
                                label = "Harga Jual (${state.selectedBarang.satuan})",
                                modifier = Modifier
                                    .weight(1f)
                                    .focusRequester(hargaJualFocus)
                                    .onPreviewKeyEvent { event ->
                                        if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                            // When multi-unit rows exist, Enter moves focus to the
                                            // first row's "Harga Satuan" field. Otherwise it
                                            // commits straight away, the same way the Done action
                                            // does.
                                            if (multiFocusRequesters.isNotEmpty()) {
                                                multiFocusRequesters.first().requestFocus()
                                            } else {
                                                updateHargaAndAdd(viewModel, mainHargaJual, multiPriceList)
                                                initialized.value = false
                                            }
                                            true
                                        } else {
                                            false
                                        }
                                    },
                                keyboardOptions = KeyboardOptions(
                                    keyboardType = KeyboardType.Number,
                                    imeAction = if (multiFocusRequesters.isNotEmpty()) ImeAction.Next else ImeAction.Done
                                ),
                                keyboardActions = KeyboardActions(
                                    onNext = { multiFocusRequesters.firstOrNull()?.requestFocus() },
                                    onDone = {
                                        updateHargaAndAdd(viewModel, mainHargaJual, multiPriceList)
                                        initialized.value = false
                                    }
                                ),
                                visualTransformation = ThousandSeparatorTransformation(),
                                textAlign = TextAlign.End,
                                contentDescription = "Harga jual per satuan barang"
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            Column(
                                modifier = Modifier.width(120.dp),
                                horizontalAlignment = Alignment.End
                            ) {
                                Text(
                                    text = "Margin",
                                    style = MaterialTheme.typography.labelSmall
                                )
                                // The fraction is scaled to a percent with two decimals. For
                                // example, 0.25 becomes round(2500)/100 = 25.0, shown as "25.0%".
                                // kotlin.math.round rounds exact halves to the even neighbour. A
                                // zero cost shows "-".
                                val marginText = if (hppVal == 0.0) "-" else "${round(marginVal * 10000) / 100}%"
                                Text(
                                    text = marginText,
                                    fontWeight = FontWeight.Bold,
                                    color = if (marginVal < 0.0) MaterialTheme.colorScheme.error
                                    else MaterialTheme.colorScheme.primary
                                )
                            }
                        }
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))

                        // The field text is kept as raw strings keyed by customer-type name, so
                        // partially typed numbers are not reformatted while the user types.
                        var hargaCustomerInputs by remember { mutableStateOf(emptyMap<String, String>()) }
                        // Whenever state.newHargaCustomerMap changes, the text map is rebuilt from
                        // it, which replaces any edits the user made. Zero prices become blank
                        // fields. Other prices are formatted with formatDecimal at two decimals.
                        // The effect runs after composition, so the first frame shows blank fields
                        // until it completes.
                        LaunchedEffect(state.newHargaCustomerMap) {
                            hargaCustomerInputs = state.newHargaCustomerMap.mapValues { (_, harga) ->
                                if (harga == 0.0) "" else formatDecimal(harga, 2)
                            }
                        }

                        // The customer-type section and its SIMPAN HARGA button exist only when
                        // the state map has entries.
                        if (state.newHargaCustomerMap.isNotEmpty()) {
                            Text(
                                text = "Harga per Tipe Customer:",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Column(modifier = Modifier.wrapContentHeight()) {
                                // Rows follow the state map's key iteration order. Each row reads
                                // and writes its own key in hargaCustomerInputs, and the index is
                                // not used.
                                state.newHargaCustomerMap.keys.forEachIndexed { _, tipeName ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Text(
                                            text = tipeName,
                                            modifier = Modifier.width(120.dp),
                                            fontWeight = FontWeight.Bold,
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                        CustomInput(
                                            value = hargaCustomerInputs[tipeName] ?: "",
                                            onValueChange = { newValue ->
                                                hargaCustomerInputs = hargaCustomerInputs + (tipeName to newValue)
                                            },
                                            label = tipeName,
                                            modifier = Modifier.weight(1f),
                                            keyboardOptions = KeyboardOptions(
                                                keyboardType = KeyboardType.Number,
                                                imeAction = ImeAction.Next
                                            ),
                                            visualTransformation = ThousandSeparatorTransformation(),
                                            textAlign = TextAlign.End,
                                            contentDescription = "Harga jual untuk tipe customer $tipeName"
                                        )
                                    }
                                }
                                Spacer(modifier = Modifier.height(8.dp))
                                // This passes the main price, the multi-unit list and the
                                // customer-type texts to saveHargaJual, then resets the
                                // dialog-local flag.
                                CustomButton(
                                    text = "SIMPAN HARGA",
                                    onClick = {
                                        saveHargaJual(viewModel, mainHargaJual, multiPriceList, hargaCustomerInputs)
                                        initialized.value = false
                                    },
                                    modifier = Modifier.fillMaxWidth(),
                                    contentDescription = "Simpan harga jual dan harga per tipe customer"
                                )
                            }
                        }

                        if (multiPriceList.isNotEmpty()) {
                            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))
                            Text(
                                text = "Harga Jual Multi Satuan:",
                                fontWeight = FontWeight.Bold,
                                style = MaterialTheme.typography.bodyMedium
                            )
                            Spacer(modifier = Modifier.height(6.dp))
                            Column(modifier = Modifier.wrapContentHeight()) {
                                // The index ties each row to its slot in multiPriceList and to its
                                // requester in multiFocusRequesters, so both lists must stay the
                                // same length.
                                multiPriceList.forEachIndexed { idx, item ->
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .padding(vertical = 4.dp),
                                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                                        verticalAlignment = Alignment.CenterVertically
                                    ) {
                                        Column(modifier = Modifier.weight(0.5f)) {
                                            Text(
                                                text = item.satuan ?: "-",
                                                fontWeight = FontWeight.Bold
                                            )
                                            Text(
                                                text = "Isi: ${formatNumber(item.qty)}",
                                                style = MaterialTheme.typography.labelSmall
                                            )
                                        }
                                        CustomInput(
                                            value = if (item.harga == 0.0) "" else formatDecimal(item.harga ?: 0.0, 2),
                                            onValueChange = { newValue ->
                                                val harga = newValue.toDoubleLocale()
                                                multiPriceList[idx] = item.copy(
                                                    harga = harga,
                                                    hargaGab = harga * item.qty
                                                )
                                            },
                                            label = "Harga/Pcs",
                                            modifier = Modifier.weight(1f),
                                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                                            visualTransformation = ThousandSeparatorTransformation(),
                                            textAlign = TextAlign.End,
                                            contentDescription = "Harga per pcs untuk satuan ini"
                                        )
                                        CustomInput(
                                            value = if (item.hargaGab == 0.0) "" else formatDecimal(item.hargaGab ?: 0.0, 2),
                                            onValueChange = { newValue ->
                                                val hargaGab = newValue.toDoubleLocale()
                                                multiPriceList[idx] = item.copy(
                                                    hargaGab = hargaGab,
                                                    harga = if (item.qty > 0) hargaGab / item.qty else 0.0
                                                )
                                            },
                                            label = "Harga Satuan",
                                            modifier = Modifier
                                                .weight(1f)
                                                .focusRequester(multiFocusRequesters[idx])
                                                .onPreviewKeyEvent { event ->
                                                    if (event.type == KeyEventType.KeyDown && event.key == Key.Enter) {
                                                        // Enter on any row except the last moves focus to
                                                        // the next row's "Harga Satuan" field. On the last
                                                        // row it commits with updateHargaAndAdd. For
                                                        // example, with 3 rows, rows 0 and 1 advance and row
                                                        // 2 commits.
                                                        if (idx < multiFocusRequesters.size - 1) {
                                                            multiFocusRequesters[idx + 1].requestFocus()
                                                        } else {
                                                            updateHargaAndAdd(viewModel, mainHargaJual, multiPriceList)
                                                            initialized.value = false
                                                        }
                                                        true
                                                    } else {
                                                        false
                                                    }
                                                },
                                            keyboardOptions = KeyboardOptions(
                                                keyboardType = KeyboardType.Number,
                                                imeAction = if (idx < multiFocusRequesters.size - 1) ImeAction.Next
                                                else ImeAction.Done
                                            ),
                                            keyboardActions = KeyboardActions(
                                                onNext = { multiFocusRequesters.getOrNull(idx + 1)?.requestFocus() },
                                                onDone = {
                                                    updateHargaAndAdd(viewModel, mainHargaJual, multiPriceList)
                                                    initialized.value = false
                                                }
                                            ),
                                            visualTransformation = ThousandSeparatorTransformation(),
                                            textAlign = TextAlign.End,
                                            contentDescription = "Harga gabungan berdasarkan jumlah isi"
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // This button passes hargaCustomerInputs to updateHargaAndAdd as well
                            // as the main price and the multi-unit list.
                            CustomButton(
                                text = "UPDATE & LANJUT",
                                onClick = {
                                    updateHargaAndAdd(viewModel, mainHargaJual, multiPriceList, hargaCustomerInputs)
                                    initialized.value = false
                                },
                                modifier = Modifier.weight(1f),
                                contentDescription = "Simpan perubahan harga dan lanjut transaksi"
                            )
                            Spacer(modifier = Modifier.width(12.dp))
                            // This path sends only the view model to addWithoutUpdate. The typed
                            // prices and customer-type edits are not passed on.
                            CustomButton(
                                text = "TIDAK, LANGSUNG TAMBAH",
                                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                                modifier = Modifier.weight(1f),
                                onClick = {
                                    addWithoutUpdate(viewModel)
                                    initialized.value = false
                                },
                                contentDescription = "Tambahkan ke cart tanpa update harga master"
                            )
                        }
                    }
                }
            }
        )
    }
}
