/*
 * Draws a row of icon buttons for one cart line, and each button passes originalIndex to its own
 * callback. Edit and delete always appear. The other buttons depend on isUnmatched, on whether
 * their callback is non-null, and, for batch, on curTipe. The unit button also reads cartUnits and
 * expandedCartIndex to pick its icon, tint and tooltip count.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.Straighten
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CommonUiDimens.isWideScreen
import snr.keikopos.global.CustomIconButton

/**
 * Each callback receives originalIndex unchanged, so the caller decides which cart entry it refers
 * to; passing null for an optional callback hides its button.
 */
@Composable
fun ActionButton(
    onEdit: (Int) -> Unit,
    originalIndex: Int,
    onRemove: (Int) -> Unit,
    isUnmatched: Boolean,
    onAddNew: ((Int) -> Unit)?,
    onUpdateHarga: ((Int) -> Unit)?,
    onBatch: ((Int) -> Unit)?,
    curTipe: String?,
    onToggleUnitExpand: ((Int) -> Unit)?,
    cartUnits: Map<Int, List<BarangUnitEntity>>,
    expandedCartIndex: Int
) {
    // On narrow screens the row stretches to full width; on wide screens it only takes the width
    // of its buttons.
    Row(
        modifier = Modifier
            .padding(start = 16.dp)
            .then(if (!isWideScreen()) Modifier.fillMaxWidth() else Modifier),
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CustomIconButton(
            icon = Icons.Default.Edit,
            onClick = { onEdit(originalIndex) },
            contentDescription = "Edit item",
            tint = MaterialTheme.colorScheme.primary,
            tooltip =
                "Ubah Detail : Ubah Kuantiti, Ubah Harga Beli, Ubah Satuan, dll",
        )
        CustomIconButton(
            icon = Icons.Default.Delete,
            onClick = { onRemove(originalIndex) },
            contentDescription = "Hapus item",
            tint = MaterialTheme.colorScheme.error,
            tooltip = "Hapus item dari Cart",
        )
        // The add-new button needs isUnmatched to be true, while price, batch and unit buttons all
        // need it false, so add-new never appears together with those three.
        if (isUnmatched && onAddNew != null) {
            CustomIconButton(
                icon = Icons.Default.AddCircle,
                onClick = { onAddNew(originalIndex) },
                contentDescription = "Tambah barang baru",
                tint = MaterialTheme.colorScheme.error,
                tooltip =
                    "Kode Barang Hasil Import Tidak ditemukan. Klik untuk menambah barang baru",
            )
        }
        if (!isUnmatched && onUpdateHarga != null) {
            CustomIconButton(
                icon = Icons.Default.PriceChange,
                onClick = { onUpdateHarga(originalIndex) },
                contentDescription = "Update harga (Ctrl+H)",
                tint = MaterialTheme.colorScheme.tertiary,
                tooltip = "Ubah Harga Jual",
            )
        }
        // A null curTipe makes the membership test false and hides the button; the match is exact,
        // so a value such as "retail" also hides it.
        if (!isUnmatched && onBatch != null && curTipe in listOf(
                "APOTEK",
                "MANUFAKTUR",
                "RETAIL"
            )
        ) {
            CustomIconButton(
                icon = Icons.Default.Inventory,
                onClick = { onBatch(originalIndex) },
                contentDescription = "Batch (Ctrl+B)",
                tint = MaterialTheme.colorScheme.secondary,
                tooltip = "Atur batch / expired pada produk yang dibeli ",
            )
        }
        if (!isUnmatched && onToggleUnitExpand != null) {
            // A missing map entry counts as zero units, which gives the grey onSurfaceVariant tint
            // and a tooltip reading "Atur Unit (0 …)".
            val unitCount = cartUnits[originalIndex]?.size ?: 0
            // Only the line whose index equals expandedCartIndex shows the collapse icon, so at
            // most one cart line looks expanded at a time.
            val isExpanded = expandedCartIndex == originalIndex
            // The tooltip label comes from UnitLabelHelper using curTipe, or an empty string when
            // curTipe is null.
            CustomIconButton(
                icon = if (isExpanded) Icons.Default.ExpandLess else Icons.Default.Straighten,
                onClick = { onToggleUnitExpand(originalIndex) },
                contentDescription = "Atur Unit",
                tint = if (unitCount > 0) MaterialTheme.colorScheme.tertiary else MaterialTheme.colorScheme.onSurfaceVariant,
                tooltip = "Atur Unit (${unitCount} ${
                    UnitLabelHelper.getUnitLabel(
                        curTipe ?: ""
                    )
                })",
            )
        }
    }
}
