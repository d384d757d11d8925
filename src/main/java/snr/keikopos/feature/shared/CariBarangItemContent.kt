/*
 * Draws one card in a product search list and is passed to a lazy list's itemsIndexed, which calls
 * it with each row index. The card reads shared Compose state holders: the keyboard-selected
 * index, the multi-select count map, and the unit, variant, stock, batch and customer-price maps
 * keyed by item.kode. Reading them during composition makes cards recompose when those values
 * change. A tap either adds one to the item's count in selectedItems or is handed to onItemClick.
 * Price, stock colour thresholds and capacity and limit badges are all worked out here from those
 * maps, except the price rule, which is in getBarangHarga.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import snr.keikopos.models.v_BarangModel

// Item content for itemsIndexed in CariBarang
class CariBarangItemContent(
    private val items: List<snr.keikopos.models.v_BarangModel>,
    private val selectedItems: SnapshotStateMap<String, Double>,
    private val multiSelect: Boolean,
    private val onItemClick: (snr.keikopos.models.v_BarangModel) -> Unit,
    private val selectedIndexState: MutableIntState,
    private val unitStockMapState: MutableState<Map<String, Pair<Int, BigDecimal>>>,
    private val varianStockMapState: MutableState<Map<String, List<VarianModel>>>,
    private val showHpp: Boolean,
    private val stockMapState: MutableState<Map<String, BigDecimal>>,
    private val currentLokasi: String,
    private val batchStockMapState: MutableState<Map<String, List<BatchStockInfo>>>,
    private val hargaCustomerMapState: MutableState<Map<String, Double>>
) : @Composable (LazyItemScope.(index: Int) -> Unit) {
    /**
     * Implements the extension function type, so the LazyItemScope receiver arrives as the first
     * parameter. The index must be within items, or items[index] throws IndexOutOfBoundsException.
     */
    @Composable
    override fun invoke(it: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyboard-style highlight: only the row whose index equals selectedIndexState is marked,
        // and a value that matches no index highlights nothing.
        val isSelected = index == selectedIndexState.intValue
        val isMultiSelected = selectedItems.containsKey(item.kode)
        // A missing unit entry counts as 0, so only an entry whose count (first) is above zero
        // marks the item as having units.
        val hasUnits = (unitStockMapState.value[item.kode]?.first ?: 0) > 0
        // Both a missing entry and an empty list give false. A list with at least one variant
        // gives true.
        val hasVariants = (varianStockMapState.value[item.kode]?.isNotEmpty()) ?: false
        // Items with units or variants are never counted in multi-select mode. Even with
        // multiSelect on, their taps go to onItemClick instead.
        val useMultiSelect = multiSelect && !hasUnits && !hasVariants
        // In multi-select mode each tap adds 1.0 to the item's count, starting from 0.0, so three
        // taps store 3.0; nothing in this card lowers or removes a count. Colour priority puts
        // multi-selected (alpha 0.5) ahead of keyboard-selected (alpha 0.3), and either state
        // raises elevation to 4dp.
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .then(
                    if (useMultiSelect) Modifier.clickable { selectedItems[item.kode] = (selectedItems[item.kode] ?: 0.0) + 1.0 }
                    else Modifier.clickable { onItemClick(item) }
                ),
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(
                containerColor = if (useMultiSelect && isMultiSelected)
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.5f)
                else if (isSelected)
                    MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                else
                    MaterialTheme.colorScheme.surface
            ),
            elevation = CardDefaults.cardElevation(
                defaultElevation = if (isSelected || (useMultiSelect && isMultiSelected)) 4.dp else 1.dp
            )
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                // Nama Barang dengan badge (Multi-Satuan dan Multi-Varian)
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column(
                        modifier = Modifier.weight(1f)
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // onCheckedChange is null, so the checkbox only shows state, and taps
                            // on it fall through to the Card's clickable.
                            if (useMultiSelect) {
                                Checkbox(
                                    checked = isMultiSelected,
                                    onCheckedChange = null,
                                    modifier = Modifier.size(24.dp)
                                )
                            }
                            Text(
                                text = item.nama,
                                style = MaterialTheme.typography.bodyLarge,
                                fontWeight = FontWeight.Medium
                            )
                            // Badge untuk item dengan multi-satuan
                            val unitCount = unitStockMapState.value[item.kode]?.first ?: 0
                            // The badge text uses the unit count from the pair, so a count of 3
                            // shows "3 satuan". A missing entry or a count of 0 shows no badge.
                            if (unitCount > 0) {
                                Surface(
                                    color = MaterialTheme.colorScheme.tertiaryContainer,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Text(
                                        text = "$unitCount satuan",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                    )
                                }
                            }
                            // Badge untuk item dengan multi-varian
                            val varianList = varianStockMapState.value[item.kode]
                            // The variant badge needs more than one variant. An item with exactly
                            // one variant shows no badge but is still left out of multi-select
                            // through hasVariants.
                            if (varianList != null && varianList.size > 1) {
                                Surface(
                                    color = MaterialTheme.colorScheme.secondaryContainer,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Text(
                                        text = "${varianList.size} varian",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                                    )
                                }
                            }
                        } // Close Row
                    } // Close Column
                } // Close Row for nama + badges

                Spacer(modifier = Modifier.height(4.dp))

                // Kode Barang
                Text(
                    text = item.kode,
                    style = MaterialTheme.typography.bodySmall,
                    color = Color.Gray
                )

                Spacer(modifier = Modifier.height(8.dp))

                // Harga & Stok
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Harga
                    Column {
                        // ALWAYS show main price - also show HPP badge if enabled
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // The displayed selling price comes from getBarangHarga, which is
                            // given the stock, batch and customer-price maps and the current
                            // location.
                            Text(
                                text = "Rp ${formatCurrency(getBarangHarga(item, stockMapState.value, currentLokasi, batchStockMapState.value, hargaCustomerMapState.value))}",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary
                            )
                            // HPP Badge - only shown when setting is enabled
                            if (showHpp) {
                                Spacer(modifier = Modifier.width(8.dp))
                                Surface(
                                    color = MaterialTheme.colorScheme.errorContainer,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    // With showHpp on, the row shows two figures: the computed
                                    // price above and item.Harga in this red-toned badge.
                                    Text(
                                        text = "HPP: Rp ${formatCurrency(item.Harga)}",
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.onErrorContainer,
                                        fontWeight = FontWeight.Medium,
                                        modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp)
                                    )
                                }
                            }
                        }
                    }

                    // Stok Total (from MutableState for reactivity) with low stock indicator
                    val stok = stockMapState.value[item.kode] ?: BigDecimal.ZERO
                    // Zero or negative stock, and a missing stock entry (which defaults to ZERO),
                    // count as needing restock.
                    val perluRestock = stok <= BigDecimal.ZERO
                    // Low stock covers 0 < stok <= 5. The check uses BigDecimal comparison, so
                    // 5.00 counts as low, 5.01 is normal and 0 falls under restock instead.
                    val stokRendah = stok > BigDecimal.ZERO && stok <= BigDecimal("5")

                    // Get total capacity and max stock from varian batches
                    val varianBatches = batchStockMapState.value[item.kode] ?: emptyList()
                    // Only positive capacity values are summed; zero or negative batch capacities
                    // are ignored. The same rule applies to maxStock below.
                    val totalCapacity = varianBatches.filter { it.capacity > BigDecimal.ZERO }
                        .sumOf { it.capacity }
                    val totalMaxStock = varianBatches.filter { it.maxStock > BigDecimal.ZERO }
                        .sumOf { it.maxStock }
                    // True whenever the item has any batch entry, even if every batch has zero
                    // capacity and maxStock.
                    val isVariantBased = varianBatches.isNotEmpty()

                    Column(
                        horizontalAlignment = Alignment.End
                    ) {
                        Row(
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.spacedBy(6.dp)
                        ) {
                            // Show low stock warning icon first
                            if (stokRendah) {
                                // The warning icon appears only for low stock. Zero or negative
                                // stock gets the error colour but no icon.
                                Icon(
                                    Icons.Default.Warning,
                                    contentDescription = "Stok Rendah",
                                    tint = MaterialTheme.colorScheme.tertiary,
                                    modifier = Modifier.size(14.dp)
                                )
                            }

                            Surface(
                                color = when {
                                    // Restock is checked before low stock. The two conditions
                                    // never overlap, but this order keeps the error colour for
                                    // stok <= 0.
                                    perluRestock -> MaterialTheme.colorScheme.errorContainer
                                    stokRendah -> MaterialTheme.colorScheme.tertiaryContainer
                                    else -> MaterialTheme.colorScheme.surfaceVariant
                                },
                                shape = RoundedCornerShape(4.dp)
                            ) {
                                // The "Stok:" label is added only when HPP is shown. Otherwise the
                                // number appears alone.
                                Text(
                                    text = if (showHpp) "Stok: ${formatStock(stok)}" else formatStock(stok),
                                    style = MaterialTheme.typography.bodySmall,
                                    color = when {
                                        perluRestock -> MaterialTheme.colorScheme.onErrorContainer
                                        stokRendah -> MaterialTheme.colorScheme.onTertiaryContainer
                                        else -> MaterialTheme.colorScheme.onSurfaceVariant
                                    },
                                    modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp)
                                )
                            }
                        } // Close Row

                        // Show capacity/maxStock as badges if variant-based OR existing barang
                        if (isVariantBased || (stok > BigDecimal.ZERO)) {
                            // Show capacity badge if available
                            if (totalCapacity > BigDecimal.ZERO) {
                                // The Double ratio is truncated by toInt. For example, stok 37
                                // with capacity 120 gives 30.83, shown as 30. Stock above capacity
                                // goes past 100, so 150 against 100 shows 150%. Negative stock on
                                // a batch-based item gives a negative value.
                                val percentage = (stok.toDouble() / totalCapacity.toDouble() * 100).toInt()
                                Spacer(modifier = Modifier.height(2.dp))
                                Surface(
                                    color = MaterialTheme.colorScheme.secondaryContainer,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    // toLong drops fractional parts in both numbers, so 12.7 is
                                    // shown as 12.
                                    Text(
                                        text = "Cap: ${stok.toLong()}/${totalCapacity.toLong()} ($percentage%)",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onSecondaryContainer,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                                    )
                                }
                            }
                            
                            // Show maxStock badge if available (only for variant-based)
                            if (isVariantBased && totalMaxStock > BigDecimal.ZERO) {
                                // The limit badge needs batch entries. Having positive stock
                                // alone, without batches, never shows it.
                                Spacer(modifier = Modifier.height(2.dp))
                                Surface(
                                    color = MaterialTheme.colorScheme.tertiaryContainer,
                                    shape = RoundedCornerShape(4.dp)
                                ) {
                                    Text(
                                        text = "Limit: ${totalMaxStock.toLong()}",
                                        style = MaterialTheme.typography.labelSmall,
                                        color = MaterialTheme.colorScheme.onTertiaryContainer,
                                        modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp)
                                    )
                                }
                            }
                        }
                    } // Close Column
                } // Close Row for price + stock

                // Show multi-select indicator
                if (useMultiSelect) {
                    Spacer(modifier = Modifier.height(4.dp))
                    // This hint shows on every card that is counted by tapping, which leaves out
                    // items with units or variants.
                    Text(
                        text = "✓ Tap untuk select • ESC = pilih semua di dialog",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.primary,
                        fontSize = 10.sp
                    )
                }

                // Show add to stock indicator (only for manual barang without items)
                val isManualBarang = item.kategori == "manual_barang"
                // Needs an exact, case-sensitive match on the kategori value.
                if (isManualBarang) {
                    val varianList = varianStockMapState.value[item.kode]
                    val unitList = unitStockMapState.value[item.kode]
                    // Missing map entries count as no data. Elvis binds tighter than >, so the
                    // unit test reads as (first ?: 0) > 0.
                    val hasMasterData = (varianList?.isNotEmpty() == true) || (unitList?.first ?: 0 > 0)

                    // The fill-in hint shows only for manual items with no variants and no
                    // positive unit count.
                    if (!hasMasterData) {
                        Spacer(modifier = Modifier.height(4.dp))
                        Text(
                            text = "✏️ Tap untuk isi stok/kuantitas",
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.tertiary,
                            fontSize = 10.sp
                        )
                    }
                }

            }
        }
    }
}
