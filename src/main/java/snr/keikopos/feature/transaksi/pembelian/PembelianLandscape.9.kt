/*
 * Draws the landscape layout of the purchase (pembelian) screen from a PembelianState snapshot,
 * sending every user action to PembelianViewModel callbacks instead of changing anything locally.
 * A Row splits the width between a left column for product search or the product grid with the
 * selected item's detail, and a right card holding the item list, the expedition-only cost and tax
 * fields, and the confirm button. The "EXPEDISI" transaction type swaps the product grid for a
 * bare search bar and unlocks the PPN, DO, acquisition-cost and final-discount inputs. Every value
 * shown is read back from state, so a field changes only after the view model updates state and
 * recomposition runs.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.theme.accentCyanUi
import snr.keikopos.theme.bgElevated1
import snr.keikopos.theme.bgElevated2
import snr.keikopos.theme.borderSubtle
import snr.keikopos.theme.successSoft

@Composable
fun PembelianLandscapeContent(
    state: PembelianState,
    viewModel: PembelianViewModel
) {
    // The same FocusRequester instance from state is attached to the KONFIRMASI button below, so
    // whatever requests focus on it through state lands on that button.
    val focusRequesterTunai = state.focusRequesterTunai
    // Only isTablet is read from the result, to pick between the tablet and phone product grids.
    val screenSize = getScreenSize()
    // Reads isFitur with "opname"; when it returns true the right card starts with the
    // OpnameScreenLandscape item list, otherwise that section and its divider are left out.
    val newOpname = snr.keikopos.global.isFitur("opname")
    Column(
        modifier = Modifier.fillMaxSize().padding(end = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        Row(
            modifier = Modifier.fillMaxSize(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Weights are relative to the Row's width after its 8dp spacing: 0.7 here against the
            // card's 1f gives this column about 0.7/1.7 ≈ 41% and the card about 59%. It keeps its
            // own remembered scroll state, so it scrolls independently of the card.
            Column(
                modifier = Modifier
                    .weight(0.7f, fill = true)
                    .fillMaxHeight()
                    .verticalScroll(rememberScrollState()),
            ) {
                // In EXPEDISI mode only the search bar is shown: no product grid and no detail
                // card, so selectProduk cannot be reached from this column.
                if (state.inputTipeTransaksi == "EXPEDISI") {
                    SearchBar(
                        keyword = state.keyword,
                        onKeywordChange = { viewModel.updateKeyword(it) },
                        placeholder = "Cari produk (opsional)...",
                        modifier = Modifier.fillMaxWidth()
                    )
                    Spacer(Modifier.height(4.dp))
                } else {
                    (if (screenSize.isTablet) ProductGridTabletLandscape(
                        keyword = state.keyword,
                        onKeywordChange = { viewModel.updateKeyword(it) },
                        listProduk = state.filteredProducts,
                        selectedId = state.selectedProductId,
                        onSelect = { viewModel.selectProduk(it) },
                        modifier = Modifier.fillMaxWidth()
                    ) else ProductGridLandscape(
                        keyword = state.keyword,
                        onKeywordChange = { viewModel.updateKeyword(it) },
                        listProduk = state.filteredProducts,
                        selectedId = state.selectedProductId,
                        onSelect = { viewModel.selectProduk(it) },
                        modifier = Modifier.fillMaxWidth()
                    ))

//7. PRODUCT DETAIL
                    val itemDetail = state.listBuyItems.find {
                        // A line matches on both product id and notes, so one product bought with
                        // two different notes counts as two separate lines; find returns the first
                        // match, and the card is hidden when nothing matches.
                        it.idProduct == state.selectedProductId &&
                                it.notes == state.inputNotes
                    }
                    itemDetail?.let {
                        // Edit and delete here call the same view model methods as the opname
                        // list, and delete passes id plus notes to match how lines are told apart.
                        ProductDetailCardLandscape(
                            item = it,
                            listProduk = state.products,
                            onEdit = { viewModel.editItem(it) },
                            onDelete = { viewModel.confirmDelete(it.idProduct,it.notes) }
                        )
                    }
                }
            }

            Card(
                modifier = Modifier.weight(1f).fillMaxHeight(),
                shape = RoundedCornerShape(10.dp),
                colors = CardDefaults.cardColors(
                    containerColor = bgElevated2
                ),
                border = BorderStroke(1.dp, borderSubtle)

            ) {
                // This Column has its own remembered ScrollState, separate from the left column's,
                // so the two panels scroll independently.
                Column(
                    modifier = Modifier
                        .padding(8.dp)
                        .verticalScroll(rememberScrollState())
                ) {


                    if (newOpname) {
                        Spacer(modifier = Modifier.height(12.dp))

                        // Receives the full listBuyItems together with the same edit and
                        // confirm-delete callbacks as the detail card, so changes made in either
                        // place go through one path in the view model.
                        OpnameScreenLandscape(
                            listBuyItem = state.listBuyItems,
                            onEditItem = { item ->
                                viewModel.editItem(item)
                            },
                            onDeleteItem = { item ->
                                viewModel.confirmDelete(item.idProduct, item.notes)
                            },
                            totalHarga = state.TotalHarga,
                            diskonFaktur = state.inputDiscFaktur,
                            onDiskonFakturChange = { viewModel.updateDiscFaktur(it) },
                            isLandscape = true,
                            disabled = (state.selectedSupplierId.isEmpty()),
                            modifier = Modifier.fillMaxWidth(),
                            selectedProductId = state.selectedProductId,
                            onSupplierClick = { viewModel.showInputSupplierBaru() },
                            isSuppNeeded = state.inputTipeTransaksi == "BELI",
                            inputExpanded = state.inputExpanded,
                            onInputExpand = { viewModel.updateInputExpanded(true) },
                            onInputCollapse = { viewModel.updateInputExpanded(false) }
                        )

                        Spacer(modifier = Modifier.height(8.dp))

                        Divider(Modifier, color = borderSubtle)

                    }

                    // Everything from here to the Diskon Akhir row shows only for EXPEDISI; the
                    // KONFIRMASI button after this block is shown for every type.
                    if(state.inputTipeTransaksi == "EXPEDISI") {
                        Spacer(Modifier.height(8.dp))
                        Column{
                            // The display map and the two lists below are parallel tables: a label
                            // must be spelled the same in the map and in tipePpnLabels, and a
                            // label's position must match its code's position in tipePpnValues.
                            val tipePpnDisplay = mapOf(
                                "EXCLUDED" to "PPN Excl (harga + PPN)",
                                "INCLUDED" to "PPN Incl (harga sudah termasuk PPN)",
                                "NON_PPN" to "Non PPN"
                            )
                            val tipePpnLabels = listOf("PPN Excl (harga + PPN)", "PPN Incl (harga sudah termasuk PPN)", "Non PPN")
                            val tipePpnValues = listOf("EXCLUDED", "INCLUDED", "NON_PPN")

                            // An unknown or unset inputTipePpn finds no key in the map and falls
                            // back to the Excl label. Picking "Non PPN" gives idx 2, which maps to
                            // "NON_PPN"; a label not in the list gives idx -1, and getOrElse turns
                            // that into "EXCLUDED".
                            CustomExposedDropdown(
                                value = tipePpnDisplay[state.inputTipePpn] ?: "PPN Excl (harga + PPN)",
                                label = "Tipe PPN",
                                options = tipePpnLabels,
                                onSelected = { selected ->
                                    val idx = tipePpnLabels.indexOf(selected)
                                    val selectedTipe = tipePpnValues.getOrElse(idx) { "EXCLUDED" }
                                    viewModel.updateTipePpn(selectedTipe)
                                },
                                placeholder = "Included = harga sudah termasuk PPN. Excluded = harga + PPN terpisah.",
                                showPlaceholder = true
                            )
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm))
                            {
                                CustomInput(
                                    value = state.inputNoDo,
                                    onValueChange = { viewModel.updateNoDo(it) },
                                    label = "No DO (opsional)",
                                    modifier = Modifier.weight(1f),
                                    helperText = "Nomor delivery order"
                                )
                                CustomInput(
                                    value = state.inputKodeProduksi,
                                    onValueChange = { viewModel.updateKodeProduksi(it) },
                                    label = "Kode Produksi (opsional)",
                                    modifier = Modifier.weight(1f),
                                    helperText = "Kode produksi barang"
                                )
                            }
                            Spacer(Modifier.height(8.dp))
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm))
                            {
                                    CustomInput(
                                        value = formatCurrency(state.inputBiayaPerolehan),
                                        onValueChange = { viewModel.updateBiayaPerolehan(toDoubleLocale(it)) },
                                        label = "Biaya Perolehan",
                                        modifier = Modifier.weight(1f),
                                        helperText = "Biaya perolehan tambahan (ongkir, dll)"
                                        )

                            // The payment-type dropdown appears only when the cost is above 0.0,
                            // so a zero cost hides it and the HUTANG_SUPPLIER field under it.
                            if (state.inputBiayaPerolehan > 0.0) {
                                Spacer(modifier = Modifier.height(4.dp))

                                // Options and labels are paired by index, so both lists must keep
                                // the same order and length.
                                val tipeBiayaOptions = listOf("CASH", "HUTANG_SUPPLIER", "HUTANG_EXPEDISI")
                                val tipeBiayaLabels = listOf("Cash (bayar langsung)", "Hutang ke Supplier", "Hutang ke Expedisi")


                                // indexOf returns -1 for a type missing from the options, and
                                // coerceAtLeast(0) turns that into 0, so for example an empty
                                // inputTipeBiayaPerolehan shows "Cash (bayar langsung)"; a label
                                // not in the list on selection becomes "CASH".
                                CustomExposedDropdown(
                                    modifier = Modifier.weight(1f),
                                    value = tipeBiayaLabels[
                                        tipeBiayaOptions.indexOf(
                                            state.inputTipeBiayaPerolehan
                                        ).coerceAtLeast(0)
                                    ],
                                    label = "Tipe Biaya Perolehan",
                                    placeholder = "Pilih tipe pembayaran ongkir",
                                    options = tipeBiayaLabels,
                                    onSelected = { selected ->
                                        val idx = tipeBiayaLabels.indexOf(selected)
                                        val selectedTipe = tipeBiayaOptions.getOrElse(idx) { "CASH" }
                                        viewModel.updateTipeBiayaPerolehan(selectedTipe)
                                    },

                                )

                                // The "Sisa" field for the part of the cost owed to the supplier
                                // appears only for HUTANG_SUPPLIER and is parsed the same way as
                                // the cost field above.
                                if (state.inputTipeBiayaPerolehan == "HUTANG_SUPPLIER") {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    CustomInput(
                                        value = formatCurrency(state.inputBiayaPerolehanHutang),
                                        onValueChange = { viewModel.updatePerolehanHutang(toDoubleLocale(it)) },
                                        label = "Sisa",
                                        modifier = Modifier.weight(1f),
                                        helperText = "Porsi biaya yang hutang ke supplier"
                                    )
                                }

                            }
                            }

                            // Expedition picker, shown when the cost is owed to an expedition
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm))
                            {
                                // This check reads only the payment type, not the cost amount, so
                                // the expedition picker follows inputTipeBiayaPerolehan even when
                                // the cost row above hides its dropdown.
                                if (state.inputTipeBiayaPerolehan == "HUTANG_EXPEDISI") {
                                    Spacer(modifier = Modifier.height(8.dp))
                                    val expedisiNames = state.listExpedisi.map { it.nama }
                                    // With an empty expedition list the dropdown is skipped and
                                    // only the add button is shown.
                                    if (expedisiNames.isNotEmpty()) {
                                        CustomExposedDropdown(
                                            modifier = Modifier.fillMaxWidth(),
                                            value = state.listExpedisi.find { it.id == state.selectedExpedisiId }?.nama ?: "",
                                            label = "Pilih Expedisi",
                                            options = expedisiNames,
                                            onSelected = { selected ->
                                                val expedisi = state.listExpedisi.find { it.nama == selected }
                                                expedisi?.let { viewModel.updateExpedisiById(it.id) }

                                            }
                                        )
                                    }

                                    // Shown whenever the HUTANG_EXPEDISI branch is active, even
                                    // when the list is empty, so a first expedition can always be
                                    // added.
                                    CustomIconButton(
                                        Icons.Default.AddCircle,
                                        { viewModel.showInputExpedisiBaru() },
                                        contentDescription = "Tambah Expedisi",
                                        tint = successSoft,
                                        tooltipText = "Tambah Expedisi Baru jika belum ada di daftar"
                                    )

                                }
                            }
                        }
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(8.dp))
                        {
                            // Shows inputDiscFaktur formatted and sends parsed edits to
                            // onDiscAkhirChange, a different view model method from the
                            // updateDiscFaktur callback given to the opname list.
                            CustomInput(
                                value = formatCurrency(state.inputDiscFaktur),
                                onValueChange = {
                                    viewModel.onDiscAkhirChange(toDoubleLocale(it))
                                },
                                label = "Diskon Akhir",
                                modifier = Modifier.weight(1f),
                                keyboardActions = KeyboardActions(
                                    onNext = { viewModel.updateFocusTarget(PembelianState.FocusTarget.Tunai) }
                                )
                                )
                        }
                    }

                    // A click only calls showKonfirmasiBelanja; this composable does nothing else
                    // when the button is pressed.
                    FilledTonalButton(
                        onClick = { viewModel.showKonfirmasiBelanja() },
                        modifier = Modifier
                            .fillMaxWidth()
                            .focusRequester(focusRequesterTunai)
                            .onKeyEvent { event ->
                                when {
                                    // Returning true for an Enter key-up marks that event as
                                    // consumed, so parent handlers do not get it; every other key
                                    // event returns false and passes on.
                                    event.key == Key.Enter &&
                                            event.type == KeyEventType.KeyUp -> {
                                        true
                                    }

                                    else -> false
                                }
                            },
                        colors = ButtonDefaults.elevatedButtonColors(
                            containerColor = accentCyanUi,
                            contentColor = bgElevated1
                        )
                    ) {
                        // One line with ellipsis keeps the 22sp label from wrapping when the card
                        // is narrow.
                        Text(
                            "KONFIRMASI",
                            fontSize = 22.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            maxLines = 1, overflow = TextOverflow.Ellipsis
                        )
                    }

                }
            }
        }
    }

}
