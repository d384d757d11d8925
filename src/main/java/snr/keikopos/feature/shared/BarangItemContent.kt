/*
 * Draws one card of the item picker list and decides what a tap on it does. It looks up the item's
 * kode in the unit and variant stock maps to decide whether the item may join multi-select. It
 * then builds one click action per item, mode and callback. The shared maps and selection are
 * handed to CariBarangCardContent for the body and to ItemPriceContent for the price column. The
 * highlighted row lives in selectedIndexState, shared by every row, while multi-select picks live
 * in selectedItems keyed by kode.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.data.TipeProdukLabels
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * One row of the CariBarang list. Items with units or variants always go through onItemClick,
 * since a tap count cannot say which unit or variant was meant; the others toggle in multi-select.
 */
@Composable
fun BarangItemContent(
    index: Int,
    item: v_BarangModel,
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    multiSelect: Boolean,
    onItemClick: (v_BarangModel) -> Unit,
    selectedIndexState: MutableIntState,
    unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    showHPP: Boolean,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    currentLokasi: String,
    batchStockMap: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>
) {
    // Only one row can match the shared index, so setting it on a tap moves the highlight off the
    // previous row.
    val isSelected = index == selectedIndexState.intValue
    val isMultiSelected = selectedItems.containsKey(item.kode)
    // An item counts as having units when the first value of its unitStockMap pair is above 0. A
    // missing entry counts as 0.
    val hasUnits = (unitStockMap.value[item.kode]?.first ?: 0) > 0
    val hasVariants = varianStockMap.value[item.kode]?.isNotEmpty() == true
    val canMultiSelect = multiSelect && !hasUnits && !hasVariants
    // remember is keyed on item, mode and callback, so the action is rebuilt when any of them
    // changes and reused across other recompositions.
    val onClick: () -> Unit = remember(item, canMultiSelect, onItemClick) {
        if (canMultiSelect) ToggleItemAction(selectedItems, item) else ItemClickAction(onItemClick, item)
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable {
                // The index is set before the action runs, so the tapped row is highlighted
                // whichever action follows.
                selectedIndexState.intValue = index
                onClick()
            },
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(
            containerColor = when {
                // Checks run in order, so a multi-selected item gets the stronger tint even when
                // another row holds the highlight.
                canMultiSelect && isMultiSelected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                isSelected -> MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                else -> MaterialTheme.colorScheme.surface
            }
        ),
        elevation = CardDefaults.cardElevation(
            defaultElevation = if (isSelected || (canMultiSelect && isMultiSelected)) 4.dp else 1.dp
        )
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
            Column(modifier = Modifier.weight(1f)) {
                CariBarangCardContent(
                    item, canMultiSelect, isMultiSelected, selectedItems, showHPP, stockMap,
                    currentLokasi, varianStockMap, batchStockMap, unitStockMap, hargaCustomerMap
                )
            }
            // The price column takes its natural width, and the weighted column fills the rest of
            // the row.
            ItemPriceContent(item).Content()
        }
    }
}

/** Small tags beside an item's name in the picker: jenis, tipe produk and BKP (taxable goods). */
internal val v_BarangModel.subBadges: List<String>
    get() = listOfNotNull(
        jenis?.takeIf { it.isNotBlank() },
        tipeProduk?.takeIf { it.isNotBlank() }?.let { TipeProdukLabels.map[it] ?: it },
        if (bkp == 1) "BKP" else null
    )
