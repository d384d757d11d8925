/*
 * Renders one row of a bill-of-materials list inside a lazy list. The row shows a badge with the
 * process order, the material code with a resolved display name beneath it, the quantity with its
 * unit, the location and a delete button, then a divider. The caller supplies the item list, two
 * name lookup maps and a shared nullable state, then invokes the object once per index. Pressing
 * delete only stores the row's entity in that shared state, which the caller reads to act on.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton

/**
 * namaBahanCache is looked up by material code and varianNamaCache by variant id; a missing key
 * gives an empty name or no suffix rather than an error.
 */
class BomItemContent(
    private val items: List<BillOfMaterialsEntity>,
    private val namaBahanCache: Map<String, String>,
    private val varianNamaCache: Map<String, String>,
    private val showDeleteBomItem: MutableState<BillOfMaterialsEntity?>
) {
    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        val item = items[index]
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            BadgeBox(
                text = item.urutanProses.toString(),
                color = MaterialTheme.colorScheme.primary
            )
            Column(
                modifier = Modifier.Companion.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Keterangan nama bahan dan varian di bawah KodeBahan
                Text(
                    text = item.kodeBahan,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )
                val kodeBahan = item.kodeBahan
                val namaBahanBase = namaBahanCache[kodeBahan] ?: ""
                val namaVarianAktual = varianNamaCache[item.varianId]
                // For example, base "Tepung" with variant "Premium" gives "Tepung Premium", and no
                // variant entry gives "Tepung". A variant with no base name gives " Premium", with
                // a leading space.
                val namaBahanTampil = namaBahanBase + (namaVarianAktual
                    ?.let { " $it" }
                    ?: "")
                Text(
                    text = namaBahanTampil,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // A null unit leaves a trailing space, as in "2.5 ". Fixed widths keep the quantity
            // and location columns aligned across rows.
            Text(
                text = "${item.qty} ${item.satuan ?: ""}",
                modifier = Modifier.Companion.width(100.dp),
                textAlign = TextAlign.End,
                fontSize = 14.sp
            )
            Text(
                text = (item.lokasi ?: ""),
                modifier = Modifier.Companion.width(60.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp
            )
            CustomIconButton(
                icon = Icons.Default.Delete,
                onClick = remember(item) { { showDeleteBomItem.value = item } },
                contentDescription = "Hapus",
                tint = MaterialTheme.colorScheme.error,
                size = 38.dp,
                tooltip = "Hapus"
            )
        }
        // Each row draws its own divider, including the last one.
        HorizontalDivider(
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f)
        )
    }
}
