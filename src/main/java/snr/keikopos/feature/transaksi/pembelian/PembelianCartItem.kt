/*
 * Draws one row of the purchase cart and, when that row is expanded, a small editor for the unit
 * records attached to it. The row has two lines: the number and name, then badges for code, unit,
 * discount, quantity times cost, and subtotal. ActionButton sits inline on wide screens and below
 * the row on narrow ones. All input text and the unit lists come in as parameters and go back out
 * through callbacks, so the composable keeps only the focus requesters. Enter in each unit field
 * moves focus barcode, then nama, then harga, then qty, and Enter in qty adds the unit.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.Key
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CommonUiDimens.isWideScreen
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.LocalSessionManager
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.theme.KeikoTheme

/**
 * Item cart pembelian: 2 baris, item yang tidak match OCR ditandai error color.
 */
@Composable
fun LazyItemScope.PembelianCartItem(
    items: List<IndexedValue<BeliDetailModel>>,
    position: Int,
    ocrUnmatchedKodes: Set<String>,
    expandedCartIndex: Int,
    onAddUnit: ((Int) -> Unit)?,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    unitFocusBarcodeTrigger: Int,
    onEdit: (Int) -> Unit,
    onRemove: (Int) -> Unit,
    onAddNew: (Int) -> Unit,
    onUpdateHarga: (Int) -> Unit,
    onBatch: (Int) -> Unit,
    onToggleUnitExpand: (Int) -> Unit,
    onRemoveUnit: (cartIndex: Int, rowIdx: Int) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit
) {
    // position only picks the slot in items, while index is the original cart index used for
    // numbering, callbacks, the expansion check and the cartUnits key. For example, if slot 0
    // holds IndexedValue(3, x), the row shows "4." and every callback receives 3.
    val (index, item) = items[position]
    // This is null when there is no current perusahaan; it is passed as is to ActionButton, and as
    // "" to UnitLabelHelper.
    val tipeUsaha = LocalSessionManager.current.currentPerusahaan?.tipeUsaha
    // A null kodeBarang can never be in a Set<String>, so an item without a code is never flagged
    // as unmatched.
    val isUnmatched = item.kodeBarang in ocrUnmatchedKodes
    // Color.Unspecified leaves the Text on its default style color, so only unmatched items change
    // the number and name colors.
    val color = if (isUnmatched) MaterialTheme.colorScheme.error else Color.Unspecified

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // --- Aksi ---
        val actionContent: @Composable () -> Unit = {
            ActionButton(
                onEdit = onEdit,
                originalIndex = index,
                onRemove = onRemove,
                isUnmatched = isUnmatched,
                onAddNew = onAddNew,
                onUpdateHarga = onUpdateHarga,
                onBatch = onBatch,
                curTipe = tipeUsaha,
                onToggleUnitExpand = onToggleUnitExpand,
                cartUnits = cartUnits,
                expandedCartIndex = expandedCartIndex
            )
        }
        // Baris Pertama ( nomor, nama )
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Numbering is one-based from the original index, so it stays stable however items is
            // ordered.
            Text(
                text = "${index + 1}.",
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
            // weight(1f) gives the name all the width left after the number; a null name shows as
            // empty text.
            Text(
                text = item.namaBarang ?: "",
                modifier = Modifier.weight(1f),
                color = color,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.bodyMedium
            )
        }
        // Baris Kedua ( kode barang, satuan, diskon, qty x hpp, subtotal ) + Aksi

        Row(
            modifier = Modifier
                .padding(top = 2.dp)
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // This fixed gap indents the second row relative to the first.
            Spacer(modifier = Modifier.width(16.dp))
            val kodeDisplay = item.kodeBarang ?: ""
            // Codes longer than 12 characters are cut to their first 12 plus "...", so a
            // 15-character code shows 12 characters and an ellipsis, while a 12-character code is
            // shown whole.
            val kodeShort = if (kodeDisplay.length > 12) kodeDisplay.take(12)+"..." else kodeDisplay
            // The code badge uses the error color for OCR-unmatched items and the outline color
            // otherwise.
            BadgeBox(
                kodeShort, color = if (isUnmatched) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.outline
            )
            // This badge shows satuan2; the unit editor below uses satuan for its labels.
            BadgeBox(
                item.satuan2 ?: "", color = MaterialTheme.colorScheme.secondary
            )
            // The discount badge appears only for a positive subDiscount, and null counts as 0.
            if ((item.subDiscount ?: 0.0) > 0.0){
                BadgeBox("Disc: ${formatThousandSeparator(item.subDiscount ?: 0.0)}",color = MaterialTheme.colorScheme.error)
            }
            // Hitung qty & hpp per satuan konversi
            val konversi = item.konversi ?: 1.0
            // Quantity is divided and cost multiplied by konversi, so qtyUnit times hppUnit still
            // equals qty times hpp. For example, konversi 12, qty 24 and hpp 1000 show as 2 x
            // 12000. A null konversi counts as 1.
            val qtyUnit = (item.qty ?: 0.0) / konversi
            val hppUnit = (item.hpp ?: 0.0) * konversi

            if (isWideScreen())
                actionContent()
            // The weighted spacer pushes the quantity and subtotal badges to the right end.
            Spacer(modifier = Modifier.weight(1f))
            BadgeBox(
                "${formatThousandSeparator(qtyUnit)} x ${formatThousandSeparator(hppUnit)}",
                color = MaterialTheme.colorScheme.outline,
                fontSize = 13.sp
            )
            // The subtotal comes straight from item.subTotal and is not recomputed from the
            // converted quantity and cost.
            BadgeBox(
                formatThousandSeparator(item.subTotal ?: 0.0),
                color = MaterialTheme.colorScheme.primary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )

        }
        // On narrow screens the actions get their own line under the badges.
        if (!isWideScreen())
            actionContent()
        // Expanded unit rows
        val isExpanded = expandedCartIndex == index
        // At most one row is expanded at a time: the one whose original index equals
        // expandedCartIndex. A null onAddUnit hides the editor even for that row.
        if (isExpanded && onAddUnit != null) {
            // A missing entry gives an empty list, so only the input row is shown.
            val units = cartUnits[index] ?: emptyList()
            // A null satuan falls back to "mtr" for the total line and the qty label.
            val satuan = item.satuan ?: "mtr"

            // The requesters are remembered inside the expanded branch, so they are dropped when
            // the row collapses and created again when it reopens.
            val barcodeFocus = remember { FocusRequester() }
            val namaFocus = remember { FocusRequester() }
            val hargaFocus = remember { FocusRequester() }
            val qtyFocus = remember { FocusRequester() }

            // Keyed on index, this runs when the editor enters composition or the row's original
            // index changes, and puts focus on the barcode field.
            LaunchedEffect(index) { requestBarcodeFocus(barcodeFocus) }
            // Each change of the trigger focuses the barcode field again; on first composition the
            // helper skips it unless the value is above 0.
            LaunchedEffect(unitFocusBarcodeTrigger) {
                requestBarcodeFocusOnTrigger(unitFocusBarcodeTrigger, barcodeFocus)
            }

            Column(
                modifier = Modifier
                    .padding(start = 16.dp, top = 4.dp, bottom = 4.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // Tabel rows unit yang sudah ditambah
                units.forEachIndexed { uIdx, unit ->
                    val statusUpper = unit.status.uppercase()
                    // The status is uppercased before matching, so any casing maps to the same
                    // color; unknown statuses use onSurfaceVariant.
                    val statusColor = when (statusUpper) {
                        "TERSEDIA" -> KeikoTheme.extraColors.success
                        "TERJUAL" -> MaterialTheme.colorScheme.primary
                        "WIP" -> KeikoTheme.extraColors.orangeMaterial
                        "HABIS" -> MaterialTheme.colorScheme.error
                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                    }
                    // The card's border uses the status color at 30% alpha, while its fill is a
                    // faded surfaceVariant.
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                        shape = RoundedCornerShape(8.dp),
                        border = BorderStroke(1.dp, statusColor.copy(alpha = 0.3f))
                    ) {
                        // The original index and uIdx together tell onRemoveUnit which cart item
                        // and which unit row to remove.
                        PembelianCartItemContent(
                            unit = unit,
                            onRemoveUnit = onRemoveUnit,
                            originalIndex = index,
                            uIdx = uIdx,
                            statusColor = statusColor,
                            satuanLabel = satuan
                        )
                    }
                    // The spacer is added only between cards. Together with the column's 4dp
                    // spacing on each side, this leaves 12dp between cards.
                    if (uIdx < units.lastIndex) {
                        Spacer(Modifier.height(4.dp))
                    }
                }
                // Ringkasan total unit & stok
                if (units.isNotEmpty()) {
                    // graphicsLayer alpha fades the divider to half opacity instead of changing
                    // its color.
                    HorizontalDivider(modifier = Modifier.graphicsLayer { alpha = 0.5f })
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top
                    ) {
                        val uLabel = UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")
                        // The count is the number of unit rows, labeled according to tipeUsaha.
                        Text("Total ${units.size} $uLabel", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Bold)
                        // The figure is the sum of stok across all unit rows, followed by the
                        // satuan label.
                        Text(
                            "${formatThousandSeparator(units.sumOf { it.stok })} $satuan",
                            style = MaterialTheme.typography.bodySmall,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
                // Input barcode + nama + harga jual + qty + tombol tambah
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val uLabel = UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")
                    // Enter here moves on to the nama field only when the barcode is not blank.
                    CustomInput(
                        value = unitInputBarcode,
                        onValueChange = onUnitInputBarcodeChange,
                        contentDescription = "Scan barcode unit barang",
                        modifier = Modifier
                            .weight(.8f)
                            .focusRequester(barcodeFocus)
                            .onPreviewKeyEvent { barcodeKeyPressed(unitInputBarcode, namaFocus, it) },
                        label = "Barcode $uLabel"
                    )
                    // Enter moves focus to the harga field.
                    CustomInput(
                        value = unitInputNama,
                        onValueChange = onUnitInputNamaChange,
                        contentDescription = "Nama unit barang",
                        modifier = Modifier
                            .weight(.8f)
                            .focusRequester(namaFocus)
                            .onPreviewKeyEvent { namaKeyPressed(hargaFocus, it) },
                        label = "Nama"
                    )
                    // Enter moves focus to the qty field.
                    CustomInput(
                        value = unitInputHargaJual,
                        onValueChange = onUnitInputHargaJualChange,
                        contentDescription = "Harga jual per unit",
                        modifier = Modifier
                            .weight(.6f)
                            .focusRequester(hargaFocus)
                            .onPreviewKeyEvent { hargaKeyPressed(qtyFocus, it) },
                        label = "Hrg Jual"
                    )
                    // Enter here calls onAddUnit for this row, just like the add button.
                    CustomInput(
                        value = unitInputQty,
                        onValueChange = onUnitInputQtyChange,
                        contentDescription = "Jumlah unit barang",
                        modifier = Modifier
                            .weight(.5f)
                            .focusRequester(qtyFocus)
                            .onPreviewKeyEvent { qtyKeyPressed(unitInputQty, onAddUnit, index, it) },
                        label = "Qty ($satuan)"
                    )
                    // The button and Enter in qty both call onAddUnit with the original index,
                    // reading the values from the hoisted input state.
                    CustomIconButton(
                        icon = Icons.Default.AddCircle,
                        onClick = { onAddUnit(index) },
                        contentDescription = "Tambah ${UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")}",
                        tint = MaterialTheme.colorScheme.primary,
                        size = 32.dp,
                        tooltip = "Tambah ${UnitLabelHelper.getUnitLabel(tipeUsaha ?: "")}"
                    )
                }
            }
        }
    }
    // The divider sits outside the Column, so it separates every item whether or not it is
    // expanded.
    HorizontalDivider(
        modifier = Modifier
            .padding(vertical = 4.dp)
            .graphicsLayer { alpha = 0.5f }
    )
}

/**
 * This waits 100 ms and then asks for focus.
 */
private suspend fun requestBarcodeFocus(focus: FocusRequester) {
    // The row has just been composed; wait a frame so the field is attached.
    kotlinx.coroutines.delay(100)
    // An IllegalStateException from a requester that is not attached is swallowed, so the effect
    // ends quietly instead of crashing.
    try { focus.requestFocus() } catch (_: IllegalStateException) {}
}

private suspend fun requestBarcodeFocusOnTrigger(trigger: Int, focus: FocusRequester) {
    // A trigger of 0 or less does nothing, which stops the starting value from focusing the field
    // a second time.
    if (trigger > 0) requestBarcodeFocus(focus)
}

/**
 * Only KeyDown counts, so one press of Enter or NumPadEnter acts once and not again on key up.
 */
private fun isEnter(e: KeyEvent) = e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)

// Enter walks the unit input row: barcode -> nama -> harga -> qty -> add.
private fun barcodeKeyPressed(barcode: String, next: FocusRequester, e: KeyEvent): Boolean =
    if (isEnter(e) && barcode.isNotBlank()) { next.requestFocus(); true } else false

/**
 * Returning true consumes the Enter, so the field never receives it as input.
 */
private fun namaKeyPressed(next: FocusRequester, e: KeyEvent): Boolean =
    if (isEnter(e)) { next.requestFocus(); true } else false

/**
 * This has the same shape as namaKeyPressed; only the target requester differs.
 */
private fun hargaKeyPressed(next: FocusRequester, e: KeyEvent): Boolean =
    if (isEnter(e)) { next.requestFocus(); true } else false

/**
 * Enter calls onAddUnit with the row's original index and consumes the event; other keys go
 * through to the field.
 */
private fun qtyKeyPressed(qty: String, onAddUnit: (Int) -> Unit, index: Int, e: KeyEvent): Boolean =
    if (isEnter(e)) { onAddUnit(index); true } else false
