/*
 * Shows a bottom sheet that splits a restaurant cart's bill between 2 to 6 people and reports each
 * person's payment through onBayar. Three remembered states drive it: the split mode, the head
 * count, and a map from cart index to person name. In "rata" mode the taxed grand total is divided
 * evenly and every payer gets the whole cart. In per-item mode, tapping an item moves it to the
 * next person, and each person's untaxed subtotal comes from getPerItemTotal. Changing the head
 * count clears all item assignments.
 */
package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.transaksi.resto.CartItem
import snr.keikopos.feature.transaksi.resto.TaxResult
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial

/**
 * Composable split-bill sheet; onBayar receives the payer's label, the items charged to them and
 * the amount, and may be called several times before onDismiss.
 */
@Composable
fun SplitBillDialog(
    cartItems: List<CartItem>,
    tax: TaxResult,
    onDismiss: () -> Unit,
    onBayar: (namaOrang: String, items: List<CartItem>, total: Double) -> Unit
) {
    // Holds a tab id from the list below. Only "rata" selects the even split; any other value
    // renders the per-item branch.
    var splitMode by remember { mutableStateOf("rata") }    // "rata" | "item"
    // Starts at 2 and is only set from the 2..6 buttons, so it is never zero here; the division
    // and modulo below rely on that.
    var orangCount by remember { mutableIntStateOf(2) }

    // Nilai di-'remember' agar nama nama tidak berubah saat compose ulang
    val orangNames = remember(orangCount) { (1..orangCount).map { "Orang $it" } }
    // Assignment item ke orang
    var assignments by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }

    // The sheet is always shown while this composable is in composition. It takes half the width
    // on wide screens and 95% elsewhere.
    CommonResponsiveSheet(
        true,
        onDismiss = onDismiss,
        rememberModalBottomSheetState(skipPartiallyExpanded = true),
        isWideScreen = CommonUiDimens.isWideScreen(),
        widthFraction = if (CommonUiDimens.isWideScreen()) 0.5f else 0.95f
    ) {
        Column(modifier = Modifier.padding(CommonUiDimens.spacingLg)) {

            Text("SPLIT BILL", fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium)
            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // ── Mode toggle ──
            val tabs = listOf(
                ModernTabItem(id = "rata", label = "Bagi Rata"),
                ModernTabItem(id = "item", label = "Per Item")
            )
            ModernTab(
                items = tabs,
                selectedId = splitMode,
                onTabSelected = { splitMode = it },
                modifier = Modifier.fillMaxWidth(),
                false,
                true
            )
            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // ── Jumlah orang ──
            Text("Berapa orang:", style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.height(4.dp))
            // Picking a count also clears assignments, so no stored name can point past the new
            // list (for example "Orang 5" after dropping to 3 people). If a stored name were
            // missing from orangNames, indexOf would return -1.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                (2..6).forEach { n ->
                    CustomOutlinedButton(
                        text = "$n",
                        onClick = { orangCount = n; assignments = emptyMap() },
                        color = if (orangCount == n) MaterialTheme.colorScheme.primary
                        else MaterialTheme.colorScheme.onSurface,
                        containerColor = if (orangCount == n) MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)
                        else MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))

            // Even split uses tax.grandTotal, so tax is included. For example, 100000 split 3 ways
            // gives 33333.33… per person; rounding is left to formatCurrency.
            if (splitMode == "rata") {
                // ── Bagi rata mode ──
                val perOrang = tax.grandTotal / orangCount
                Surface(
                    shape = MaterialTheme.shapes.small,
                    color = MaterialTheme.colorScheme.tertiaryContainer
                ) {
                    Text(
                        "Per orang: Rp ${formatCurrency(perOrang)}",
                        modifier = Modifier.fillMaxWidth().padding(12.dp),
                        fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.titleMedium
                    )
                }
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // Every person gets the same amount and the full cart item list, because an even
                // split does not divide items.
                orangNames.forEach { nama ->
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(nama, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                        CustomButton(
                            text = "Bayar Rp ${formatCurrency(perOrang)}",
                            onClick = { onBayar(nama, cartItems, perOrang) }
                        )
                    }
                }
            } else {
                // ── Per item mode ──
                Text("Tap item untuk pindah ke orang lain:",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.labelSmall)
                Spacer(Modifier.height(4.dp))
                LazyColumn(modifier = Modifier.fillMaxWidth()) {
                    // Items are keyed by position, so assignments stay tied to list order;
                    // reordering or removing cart items would move assignments to other items.
                    items(cartItems.size) { idx ->
                        val item = cartItems[idx]
                        // An item with no entry in the map belongs to the first person, so at
                        // first everything is charged to "Orang 1".
                        val assignedTo = assignments[idx] ?: orangNames.first()
                        // The color follows the person's position. Persons 1 to 5 each get their
                        // own color, and the sixth falls back to surfaceVariant.
                        val chipColor = when (orangNames.indexOf(assignedTo)) {
                            0 -> MaterialTheme.colorScheme.primary
                            1 -> MaterialTheme.colorScheme.tertiary
                            2 -> neonAqua
                            3 -> orangeMaterial
                            4 -> MaterialTheme.colorScheme.error
                            else -> MaterialTheme.colorScheme.surfaceVariant
                        }
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(vertical = 2.dp)
                                .clickable {
                                    // Cycle ke orang berikutnya
                                    val nextIdx =
                                        (orangNames.indexOf(assignedTo) + 1) % orangCount
                                    // The tap moves the item to the next person and wraps around
                                    // at the end. With 3 people, an item on "Orang 3" (index 2)
                                    // goes to (2+1)%3 = 0, which is "Orang 1". Building a new map
                                    // with + and assigning it updates the state holder, which
                                    // triggers recomposition.
                                    assignments = assignments + (idx to orangNames[nextIdx])
                                },
                            shape = MaterialTheme.shapes.extraSmall,
                            color = chipColor.copy(alpha = 0.1f)
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(item.namaBarang, fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.bodySmall)
                                    // The line amount is harga × qty with no tax. For example, qty
                                    // 2 at 15000 shows 30000. Per-item totals therefore do not add
                                    // up to tax.grandTotal.
                                    Text("x${item.qty}  Rp ${formatCurrency(item.harga * item.qty)}",
                                        style = MaterialTheme.typography.labelSmall)
                                }
                                Surface(
                                    shape = MaterialTheme.shapes.extraSmall,
                                    color = chipColor
                                ) {
                                    Text(
                                        assignedTo,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }
                        }
                    }
                }
                // Summary rows are built from getPerItemTotal each time this recomposes; no totals
                // are cached.
                Spacer(Modifier.height(CommonUiDimens.spacingSm))
                // Ringkasan per orang
                orangNames.forEach { nama ->
                    val total = getPerItemTotal(cartItems, orangNames, assignments, nama)
                    // People whose items sum to zero or less get no row. That covers anyone with
                    // nothing assigned and anyone who has only zero-priced items.
                    if (total > 0) {
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text("$nama:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Rp ${formatCurrency(total)}", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                                // The filter uses the same fallback to the first person as
                                // getPerItemTotal, so the items passed to onBayar match the total
                                // shown.
                                CustomButton(
                                    text = "Bayar",
                                    onClick = {
                                        onBayar(nama, cartItems.filterIndexed { idx, _ ->
                                            (assignments[idx] ?: orangNames.first()) == nama
                                        }, total)
                                    }
                                )
                            }
                        }
                    }
                }
            }

            Spacer(Modifier.height(CommonUiDimens.spacingSm))
            // Closing goes through the same onDismiss as dismissing the sheet itself; the split
            // state is not reported anywhere.
            CustomButton(text = "TUTUP", onClick = onDismiss, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Sums harga × qty over the cart indices assigned to orang. An index with no entry counts as
 * orangNames.first(), which requires orangNames to be non-empty. For example, items [A: 10000×1,
 * B: 15000×2] with only {1 → "Orang 2"} give 10000 for "Orang 1" and 30000 for "Orang 2".
 */
private fun getPerItemTotal(
    cartItems: List<CartItem>,
    orangNames: List<String>,
    assignments: Map<Int, String>,
    orang: String
): Double {
    // Kalkulasi total untuk orang tertentu berdasarkan item yang di-assign
    var total = 0.0
    // Iterates by index because assignments are keyed by cart position, not by item identity.
    cartItems.forEachIndexed { idx, item ->
        val assigned = assignments[idx] ?: orangNames.first()
        if (assigned == orang) total += item.harga * item.qty
    }
    return total
}
