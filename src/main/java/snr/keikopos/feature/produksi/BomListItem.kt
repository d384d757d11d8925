/*
 * Renders a scrollable list of products as clickable cards, each showing name, code, a count of
 * materials and a marker for whether it is the current selection. The count comes from
 * bomProdukCount keyed by product code, and selection is matched by code against selectedProduk.
 * Tapping a card first stores it in selectedProduk and then calls loadBOM with that product and
 * the given scope. Both MutableState values belong to the caller, so writes here are seen there,
 * and updates there recompose these cards.
 */
package snr.keikopos.feature.produksi

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.models.BarangModel

/* ─── List Produk ─────────────────────────────────────────────────────── */
@Composable
internal fun BomListItem(
    items: List<BarangModel>,
    scope: CoroutineScope,
    loadBOM: (BarangModel, CoroutineScope) -> Unit,
    selectedProduk: MutableState<BarangModel?>,
    bomProdukCount: MutableState<Map<String, Int>>
) {
    // The list fills the available height, and contentPadding pads inside the scroll area so the
    // first and last cards are not flush with its edges.
    LazyColumn(Modifier.fillMaxHeight(), contentPadding = PaddingValues(10.dp)) {
        // One card per entry in list order; with no key given, rows are tracked by position, and
        // selection compares codes, so a null selection marks no row.
        items(items) { barang ->
            val isSelected = selectedProduk.value.let { m -> barang.kode == m?.kode }

            // A code missing from the map counts as zero: with {"A1" to 3}, A1 shows "3 bahan" and
            // every other product shows "0 bahan".
            val bahanCount = bomProdukCount.value[barang.kode] ?: 0

            // The click lambda is remembered per row and rebuilt only when barang, scope or
            // loadBOM changes.
            CommonSurfaceCard(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 4.dp)
                    .clickable(onClick = remember(barang, scope, loadBOM) {
                        {
                            // Selection is set before loadBOM runs, so loadBOM already sees the
                            // new product if it reads selectedProduk.
                            selectedProduk.value = barang
                            loadBOM(barang, scope)
                        }
                    })
            ) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Weight 1f gives the text all leftover width, pushing the badge and icon to
                    // the end.
                    Column(modifier = Modifier.weight(1f)) {
                        // A null name shows as empty text.
                        Text(barang.nama ?: "", fontWeight = FontWeight.Bold)
                        Text(barang.kode, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Badge jumlah bahan
                    BadgeBox("$bahanCount bahan", MaterialTheme.colorScheme.primary)
                    Spacer(modifier = Modifier.width(8.dp))
                    // The selected row gets an 18dp check, and other rows a default-size chevron.
                    if (isSelected) Icon(Icons.Filled.CheckCircle, null, Modifier.size(18.dp), tint = MaterialTheme.colorScheme.primary)
                    else Icon(Icons.Filled.ChevronRight, null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
