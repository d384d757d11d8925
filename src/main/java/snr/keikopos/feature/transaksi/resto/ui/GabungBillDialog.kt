/*
 * A bottom sheet for merging the carts of several meja into one payment. It offers each meja that
 * has a non-empty cart as a toggle, and the selection starts with the current meja. The selection
 * lives in remembered state. Each recomposition rebuilds the selected items and subtotal from it,
 * and taxConfig.hitung turns the subtotal into the figures shown. The pay button passes the items,
 * those figures and the selected meja ids to onBayar.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.RestoTaxConfig
import snr.keikopos.feature.transaksi.resto.TaxResult
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.formatCurrency

// ─────────────────────────────────────────────────────────────
//  GABUNG BILL DIALOG
// ─────────────────────────────────────────────────────────────
@Composable
fun GabungBillDialog(
    cartPerMeja:  Map<String, List<CartItem>>,
    listMeja:     List<MejaEntity>,
    currentMejaId: String,
    taxConfig:    RestoTaxConfig,
    onDismiss:    () -> Unit,
    onBayar:      (items: List<CartItem>, subtotal: Double, pajakDaerah: Double, service: Double, ppn: Double, grandTotal: Double, mejaIds: Set<String>) -> Unit
) {
    // A meja appears only if cartPerMeja has a non-empty list under its id. A meja with no map
    // entry is treated the same as one with an empty cart and is left out.
    val mejaWithItems = listMeja.filter { !cartPerMeja[it.id].isNullOrEmpty() }

    // Default: meja aktif saat ini
    var selectedMejaIds by remember {
        // A blank currentMejaId starts the selection empty, so the total is zero until a meja is
        // tapped. The state is remembered without a key, so a later change of currentMejaId does
        // not reset it.
        mutableStateOf(setOfNotNull(currentMejaId.takeIf { it.isNotBlank() }))
    }

    // Going through mejaWithItems means a selected id with no listed meja or an empty cart adds
    // nothing. Items are grouped in listMeja order, not selection order.
    val selectedItems = mejaWithItems.filter { it.id in selectedMejaIds }.flatMap { cartPerMeja[it.id] ?: emptyList() }
    // For example, items at harga 15000 × qty 2 and 10000 × qty 1 give a subtotal of 40000.
    val subtotal  = selectedItems.sumOf { it.harga * it.qty }
    // The tax result is recomputed only when subtotal changes. Two selections with equal subtotals
    // reuse the cached result.
    val tax: TaxResult = remember(subtotal) { taxConfig.hitung(subtotal) }

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isWideScreen = CommonUiDimens.isWideScreen(),
        widthFraction = if (CommonUiDimens.isWideScreen()) 0.45f else 0.95f
    ) {
        Column(Modifier.padding(CommonUiDimens.spacingLg)) {
            Text("GABUNG BILL", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(4.dp))
            Spacer(Modifier.height(4.dp))

            // Checklist meja
            Text("Pilih meja:", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(mejaWithItems) { meja ->
                    gabungBillMejaItem(
                        meja             = meja,
                        cartPerMeja      = cartPerMeja,
                        selectedMejaIds = selectedMejaIds
                    ) {
                        // Checking a meja adds its id. Unchecking removes it only while more than
                        // one is selected. From {A, B}, unchecking B leaves {A}, but unchecking A
                        // in {A} leaves {A}.
                        selectedMejaIds = if (it) {
                            selectedMejaIds + meja.id
                        } else if (selectedMejaIds.size > 1) {
                            // Minimal 1 meja harus dipilih
                            selectedMejaIds - meja.id
                        } else selectedMejaIds
                    }
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // Total gabungan
            Surface(shape = MaterialTheme.shapes.small, color = MaterialTheme.colorScheme.primaryContainer) {
                Column(Modifier.fillMaxWidth().padding(12.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("TOTAL GABUNGAN", style = MaterialTheme.typography.labelMedium)
                    Text("Rp ${formatCurrency(tax.grandTotal)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall)
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // Preview item
            LazyColumn(modifier = Modifier.fillMaxWidth()) {
                items(selectedItems) { item ->
                    gabungBillSelectedItem(item)
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            SummaryRow("Subtotal",      tax.subtotal)
            // Zero-valued charges are hidden. ppn is never shown here but is still passed to
            // onBayar.
            if (tax.pajakDaerah > 0) SummaryRow("Pajak Daerah", tax.pajakDaerah)
            if (tax.service     > 0) SummaryRow("Service",      tax.service)
            HorizontalDivider(Modifier.padding(vertical = 2.dp))
            SummaryRow("TOTAL", tax.grandTotal, isBold = true)

            Spacer(Modifier.height(CommonUiDimens.spacingMd))
            CustomButton(
                text = "BAYAR GABUNGAN",
                onClick = { onBayar(selectedItems, subtotal, tax.pajakDaerah, tax.service, tax.ppn, tax.grandTotal, selectedMejaIds) },
                modifier = Modifier.fillMaxWidth()
            )
        }
    }
}
