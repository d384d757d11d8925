/*
 * Renders one product search-result card inside a caller's Column. It shows a name header with an
 * optional multi-select checkbox, then a badge row with code, unit, optional HPP and per-location
 * stock with a fill bar. Optional rows for variant, batch, unit and customer-specific price data
 * follow, and last a quantity editor while the item is multi-selected. Every extra row is found by
 * looking up item.kode in one of the caller's MutableState maps, so replacing a map's value
 * recomposes the card. Selection and quantity edits go through remembered action objects that
 * share the selectedItems map and the per-item qtyText state.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.successSoft

/**
 * The stock, variant, batch, unit and customer-price maps are all keyed by item.kode.
 * selectedItems holds each selected item's model with its quantity, which the quantity editor
 * reads from the pair's second value.
 */
@Composable
fun ColumnScope.CariBarangCardContent(
    item: v_BarangModel,
    canMultiSelect: Boolean,
    isMultiSelected: Boolean,
    selectedItems: SnapshotStateMap<String, Pair<v_BarangModel, Double>>,
    showHPP: Boolean,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    currentLokasi: String,
    varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    batchStockMap: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        // Header: checkbox, nama and badge
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The checkbox and its spacer exist only in multi-select mode; the 36.dp spacers in
            // the lower rows indent them to match this offset.
            if (canMultiSelect) {
                Checkbox(
                    checked = isMultiSelected,
                    onCheckedChange = remember(item) { CheckedChangeAction(selectedItems, item) }
                )
                Spacer(modifier = Modifier.width(4.dp))
            }
            // A null name shows as empty text; weight(1f) takes the free width so the sub-badge
            // surface is pushed to the row's end, and long names are cut to one ellipsized line.
            Text(
                text = item.nama ?: "",
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.bodyMedium,
                overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis,
                maxLines = 1
            )
            // The tinted surface is drawn even when subBadges is empty, leaving only its padding
            // visible.
            Surface(
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
            ) {
                Row(
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    item.subBadges.forEach { subBadge ->
                        BadgeBox(subBadge, MaterialTheme.colorScheme.primary, fontSize = 9.sp)
                    }
                }
            }
        }
        Spacer(modifier = Modifier.height(6.dp))

        // Badge row: kode, satuan, HPP, stok
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            if (canMultiSelect) Spacer(modifier = Modifier.width(36.dp))
            BadgeBox(item.kode, MaterialTheme.colorScheme.outline)
            if (!item.satuan.isNullOrBlank()) {
                BadgeBox(item.satuan.orEmpty(), MaterialTheme.colorScheme.secondary)
            }
            // Weighted spacer pushes the HPP badge and stock column to the right edge, after the
            // code and unit badges.
            Spacer(modifier = Modifier.weight(1f))
            if (showHPP) {
                // A null HPP is shown as 0.
                BadgeBox("H: ${formatThousandSeparator(item.hpp ?: 0.0)}", MaterialTheme.colorScheme.outline, fontSize = 11.sp)
            }

            // Multi-lokasi stock badges + progress bar
            val stokList = stockMap.value[item.kode] ?: emptyList()
            // The sum and maximum are taken over all locations; a kode missing from stockMap gives
            // an empty list, so both are 0 and the bar is hidden.
            val totalStok = stokList.sumOf { it.stok }
            val maxStock = stokList.maxOfOrNull { it.stok } ?: 0.0
            // The ratio is total over largest single location, clamped to 0..1. With stocks 5 and
            // 3, the total 8 divided by the maximum 5 is 1.6, so it clamps to 1.0. With 10 and -8,
            // the total 2 over 10 gives 0.2. A maximum of 0 or below gives 0.
            val stockLevel = if (maxStock > 0) (totalStok / maxStock).coerceIn(0.0, 1.0) else 0.0
            // 0.2 falls to the error color; exactly 0.6 is not above 0.6, so it gets tertiary, not
            // primary.
            val stockBarColor = when {
                stockLevel > 0.6 -> MaterialTheme.colorScheme.primary
                stockLevel > 0.3 -> MaterialTheme.colorScheme.tertiary
                else -> MaterialTheme.colorScheme.error
            }

            // End-aligned so the badge row and the 80.dp bar below it line up on the right.
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // Badges appear in this order: the Σ total, then every other location, then the
                // current location in ExtraBold. Any location with stock 0 or below uses the error
                // color. If no entry matches currentLokasi, no bold badge is drawn.
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Total stock across all locations
                    if (stokList.size > 1) {
                        // The total badge only appears with two or more locations, since with one
                        // it would repeat that location's figure.
                        BadgeBox(
                            "Σ${formatThousandSeparator(totalStok)}",
                            MaterialTheme.colorScheme.outline,
                            fontSize = 10.sp
                        )
                    }
                    // Other locations
                    stokList.filter { it.lokasi != currentLokasi }.forEach { loc ->
                        BadgeBox(
                            "${loc.lokasi}:${formatThousandSeparator(loc.stok)}",
                            if (loc.stok <= 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary,
                            fontSize = 10.sp
                        )
                    }
                    // Current location (mark with bold)
                    stokList.find { it.lokasi == currentLokasi }?.let { loc ->
                        BadgeBox(
                            "${loc.lokasi}:${formatThousandSeparator(loc.stok)}",
                            if (loc.stok <= 0) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.tertiary,
                            fontSize = 10.sp, fontWeight = FontWeight.ExtraBold
                        )
                    }
                }
                // Progress bar
                if (totalStok > 0) {
                    // The track is drawn only when the summed stock is positive, so a stockLevel
                    // of 0 from an empty list never shows an empty bar.
                    Box(
                        modifier = Modifier
                            .width(80.dp)
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .background(MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.3f)),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Fills a fraction of the 80.dp track, e.g. stockLevel 0.2 gives 16.dp.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(stockLevel.toFloat())
                                .clip(RoundedCornerShape(2.dp))
                                .background(stockBarColor)
                        )
                    }
                }
            }
        }

        // Varian stock badges
        val varians = varianStockMap.value[item.kode]
        // A missing or empty entry for this kode hides the whole variant row.
        if (!varians.isNullOrEmpty()) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (canMultiSelect) Spacer(modifier = Modifier.width(36.dp))
                Text("Varian:", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                // Each pair is a variant name and its stock, rendered as one small badge per
                // variant.
                varians.forEach { (nama, stok) ->
                    BadgeBox(
                        "$nama: ${formatThousandSeparator(stok)}",
                        MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                        fontSize = 9.sp
                    )
                }
            }
        }

        // Batch badges
        val batches = batchStockMap.value[item.kode]
        // Same visibility rule as variants: no row unless the kode has at least one batch entry.
        if (!batches.isNullOrEmpty()) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (canMultiSelect) Spacer(modifier = Modifier.width(36.dp))
                Text("Batch:", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                // Each triple is batch number, location and stock; the location is appended after
                // " @" before the formatted stock.
                batches.forEach { (noBatch, lokasi, stok) ->
                    BadgeBox(
                        "$noBatch${lokasi?.let { " @$it" } ?: ""}: ${formatThousandSeparator(stok)}",
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f),
                        fontSize = 9.sp
                    )
                }
            }
        }

        // Unit badges
        val units = unitStockMap.value[item.kode]
        // The pair holds a unit count and a second amount shown in parentheses; the row appears
        // only when the count is above 0.
        if (units != null && units.first > 0) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (canMultiSelect) Spacer(modifier = Modifier.width(36.dp))
                Text("Unit:", style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.outline)
                // The count is an Int, printed as-is, while the amount goes through the thousands
                // formatter.
                BadgeBox(
                    "${units.first} unit (${formatThousandSeparator(units.second)})",
                    MaterialTheme.colorScheme.tertiary.copy(alpha = 0.7f),
                    fontSize = 9.sp
                )
            }
        }

        // Customer-specific pricing badges
        val hargaCustomer = hargaCustomerMap.value[item.kode]
        if (!hargaCustomer.isNullOrEmpty()) {
            Row(
                modifier = Modifier
                    .padding(top = 4.dp)
                    .fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (canMultiSelect) Spacer(modifier = Modifier.width(36.dp))
                // Only prices above 0 that differ from the item's own harga (null counts as 0) get
                // a badge. The color comes from the type's first index in the unfiltered list
                // modulo the six colors, e.g. index 7 gives 7 % 6 = 1, secondary. This way a badge
                // keeps its color when earlier entries are filtered out, and repeated types share
                // one color.
                hargaCustomer.filter { (_, harga) -> harga > 0 && harga != (item.harga ?: 0.0) }.forEach { (tipeCust, harga) ->
                    BadgeBox(
                        "$tipeCust: ${formatThousandSeparator(harga)}",
                        listOf(
                            MaterialTheme.colorScheme.primary,
                            MaterialTheme.colorScheme.secondary,
                            MaterialTheme.colorScheme.tertiary,
                            MaterialTheme.colorScheme.error,
                            successSoft,
                            neonAqua
                        ).let { it[hargaCustomer.indexOfFirst { p -> p.first == tipeCust } % it.size] }.copy(alpha = 0.7f),
                        fontSize = 9.sp
                    )
                }
            }
        }

        // Multi-select qty control
        if (canMultiSelect && isMultiSelected) {
            // A selected item missing from selectedItems falls back to quantity 1.0.
            val currentQty = selectedItems[item.kode]?.second ?: 1.0
            // Keyed on kode, so the text is seeded once per item and not rebuilt when
            // selectedItems changes. Syncing relies on the actions, which all receive qtyText.
            // toLong truncates, so 2.5 shows as "2".
            val qtyText = remember(item.kode) { mutableStateOf(currentQty.toLong().toString()) }

            Row(
                modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Spacer(modifier = Modifier.width(36.dp))

                // The X button hands selectedItems, the item and qtyText to ResetQtyAction,
                // remembered per item and text state.
                CustomOutlinedButton(
                    "X",
                    onClick = remember(item, qtyText) { ResetQtyAction(selectedItems, item, qtyText) },
                    modifier = Modifier.height(32.dp).width(32.dp),
                    color = MaterialTheme.colorScheme.error
                )

                Box(
                    modifier = Modifier
                        .width(72.dp)
                        .height(36.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .border(1.dp, MaterialTheme.colorScheme.outline.copy(alpha = 0.5f), RoundedCornerShape(8.dp))
                        .background(MaterialTheme.colorScheme.surface)
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    contentAlignment = Alignment.CenterEnd
                ) {
                    // The field shows qtyText and sends each edit to QtyChangeAction; the numeric
                    // keyboard is only a hint, so the action still receives whatever text is typed
                    // or pasted.
                    BasicTextField(
                        value = qtyText.value,
                        onValueChange = remember(item, qtyText) { QtyChangeAction(selectedItems, item, qtyText) },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = androidx.compose.ui.text.TextStyle(
                            color = MaterialTheme.colorScheme.onSurface,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.Bold,
                            textAlign = TextAlign.End
                        ),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                }

                // Preset pack sizes; a button is highlighted only when the stored quantity equals
                // the pack exactly, e.g. 12.0 marks "12" while 12.5 marks none.
                listOf(3.0, 6.0, 12.0, 24.0, 48.0).forEach { pack ->
                    val isSelected = currentQty == pack
                    // pack is part of the remember key so each of the five buttons keeps its own
                    // SetQtyAction.
                    CustomOutlinedButton(
                        pack.toLong().toString(),
                        onClick = remember(item, qtyText, pack) { SetQtyAction(pack, selectedItems, item, qtyText) },
                        modifier = Modifier.height(32.dp),
                        containerColor = if (isSelected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface,
                        color = if (isSelected) MaterialTheme.colorScheme.onPrimaryContainer else MaterialTheme.colorScheme.onSurface
                    )
                }
            }
        }
    }
}
