/*
 * Renders the purchase cart panel as a bold title row, then either an empty-cart message or a
 * scrollable list of cart entries. The function holds no state of its own. Every cart list, unit
 * map, unit-input value and callback comes in from the caller, and the non-empty branch passes
 * them unchanged to PembelianCartItems.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import kotlin.collections.reversed
import kotlin.collections.withIndex
import snr.keikopos.global.CommonUiDimens

/**
 * cartItems decides which branch is shown. The unit-related parameters are only forwarded, so
 * their meaning comes from the caller and from PembelianCartItems.
 */
@Composable
fun PembelianCartListContent(
    cartItems: List<ProdukSupplierDraft>,
    ocrUnmatchedKodes: Set<String>,
    onEdit: (ProdukSupplierDraft) -> Unit,
    onRemove: (ProdukSupplierDraft) -> Unit,
    onAddNew: (ProdukSupplierDraft) -> Unit,
    onUpdateHarga: (ProdukSupplierDraft) -> Unit,
    onBatch: (ProdukSupplierDraft) -> Unit,
    onToggleUnitExpand: (ProdukSupplierDraft) -> Unit,
    cartUnits: Map<String, List<ProdukSupplierUnitDraft>>,
    expandedCartIndex: Int,
    onAddUnit: (ProdukSupplierDraft) -> Unit,
    unitFocusBarcodeTrigger: Int,
    onRemoveUnit: (ProdukSupplierDraft, ProdukSupplierUnitDraft) -> Unit,
    unitInputBarcode: String,
    onUnitInputBarcodeChange: (String) -> Unit,
    unitInputNama: String,
    onUnitInputNamaChange: (String) -> Unit,
    unitInputHargaJual: String,
    onUnitInputHargaJualChange: (String) -> Unit,
    unitInputQty: String,
    onUnitInputQtyChange: (String) -> Unit,
) {
    // The title row, spacer and body stack vertically inside one small-padded column.
    Column(modifier = Modifier.padding(CommonUiDimens.spacingSm)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = "Keranjang Pembelian",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleSmall,
            )
        }
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))
        // An empty list skips the LazyColumn, so PembelianCartItems is never called with zero
        // items.
        if (cartItems.isEmpty()) {
            // fillMaxSize lets the box fill the space below the title, so the message sits in the
            // middle of the panel.
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    text = "Belum ada item.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        } else {
            // Newest items first, keeping their original cart index
            val sortedItems = cartItems.withIndex().reversed()

            // weight(1f) gives the list all the column height left after the title and spacer, so
            // it scrolls inside the panel.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingXs),
            ) {
                // Each entry pairs an item with its position in cartItems. For a cart of A, B, C,
                // the list gets (2, C), (1, B), (0, A), so indices still refer to cartItems after
                // the reversal.
                PembelianCartItems(
                    sortedItems,
                    ocrUnmatchedKodes,
                    expandedCartIndex,
                    onAddUnit,
                    cartUnits,
                    unitFocusBarcodeTrigger,
                    onEdit,
                    onRemove,
                    onAddNew,
                    onUpdateHarga,
                    onBatch,
                    onToggleUnitExpand,
                    onRemoveUnit,
                    unitInputBarcode,
                    onUnitInputBarcodeChange,
                    unitInputNama,
                    onUnitInputNamaChange,
                    unitInputHargaJual,
                    onUnitInputHargaJualChange,
                    unitInputQty,
                    onUnitInputQtyChange
                )
            }
        }
    }
}
