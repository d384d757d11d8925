/*
 * Draws one unit of an item as a card in a lazy list, with its details and edit and delete
 * buttons. The class keeps the unit list and the shared form and dialog states. Its invoke picks
 * the unit at the given index and passes it, with those states, to the private row composable.
 * Edit copies the unit's fields into the form states and opens the form. Delete only records the
 * unit's id, so the confirmation and the removal happen wherever that state is read.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The states are the caller's own MutableState objects, so a write from any row is seen by every
 * composable reading the same state.
 */
class BarangUnitItem(
    val items: List<snr.keikopos.db.entities.BarangUnitEntity>,
    val editId: MutableState<String?>,
    val formBarcode: MutableState<String>,
    val formNama: MutableState<String>,
    val formStok: MutableState<String>,
    val formHarga: MutableState<String>,
    val formKodeProduksi: MutableState<String>,
    val formLokasi: MutableState<String>,
    val showForm: MutableState<Boolean>,
    val showDeleteConfirmId: MutableState<String?>
) {

    /**
     * The scope parameter is not used. The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val unit = items[index]
        androidx.compose.material3.Card(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            colors = androidx.compose.material3.CardDefaults.cardColors(
                containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface
            )
        ) {
            BarangUnitSheetItemContent(
                unit = unit,
                editId = editId,
                formBarcode = formBarcode,
                formNama = formNama,
                formStok = formStok,
                formHarga = formHarga,
                formKodeProduksi = formKodeProduksi,
                formLokasi = formLokasi,
                showForm = showForm,
                showDeleteConfirmId = showDeleteConfirmId
            )
        }
    }
}

/**
 * Row inside the unit card: name, barcode/stock/location/status, and the edit and delete buttons.
 * Edit loads the unit into the shared form; delete only marks it for confirmation.
 */
@Composable
private fun BarangUnitSheetItemContent(
    unit: snr.keikopos.db.entities.BarangUnitEntity,
    editId: MutableState<String?>,
    formBarcode: MutableState<String>,
    formNama: MutableState<String>,
    formStok: MutableState<String>,
    formHarga: MutableState<String>,
    formKodeProduksi: MutableState<String>,
    formLokasi: MutableState<String>,
    showForm: MutableState<Boolean>,
    showDeleteConfirmId: MutableState<String?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // The title falls back from name to barcode to id, so a unit with neither a name nor a
            // barcode still shows its id.
            Text(unit.nama ?: unit.barcode ?: unit.id, fontWeight = FontWeight.Bold)
            // A null barcode or location prints as empty text rather than "null". Stok and status
            // are interpolated as they are.
            Text(
                "Barcode: ${unit.barcode.orEmpty()}  Stok: ${unit.stok}  Lokasi: ${unit.lokasi.orEmpty()}  ${unit.status}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Stok is always written as text, so 5 becomes "5". A null harga gives an empty field, and
        // a null lokasi gives "TK".
        IconButton(onClick = {
            // Same field mapping as startEdit in BarangUnitSheet
            editId.value = unit.id
            formBarcode.value = unit.barcode ?: ""
            formNama.value = unit.nama ?: ""
            formStok.value = unit.stok.toString()
            formHarga.value = unit.harga?.toString() ?: ""
            formKodeProduksi.value = unit.kodeProduksi ?: ""
            formLokasi.value = unit.lokasi ?: "TK"
            showForm.value = true
        }) {
            Icon(Icons.Default.Edit, contentDescription = "Edit unit")
        }
        // Nothing is deleted here. Only the id is stored, and whatever reads showDeleteConfirmId
        // must act on it.
        IconButton(onClick = { showDeleteConfirmId.value = unit.id }) {
            Icon(Icons.Default.Delete, contentDescription = "Hapus unit")
        }
    }
}
