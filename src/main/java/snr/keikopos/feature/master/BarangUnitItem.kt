package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * Renders one unit row; the shared form states are passed through so editing or deleting this unit
 * fills the one common form.
 */
class BarangUnitItem(
    val items: List<snr.keikopos.db.entities.BarangUnitEntity>,
    val editId: MutableState<Int?>,
    val formBarcode: MutableState<String>,
    val formNama: MutableState<String>,
    val formStok: MutableState<String>,
    val formHarga: MutableState<String>,
    val formKodeProduksi: MutableState<String>,
    val formLokasi: MutableState<String>,
    val showForm: MutableState<Boolean>,
    val showDeleteConfirmId: MutableState<Int?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws during composition.
        val unit = items[index]
        androidx.compose.material3.Card(
            modifier = androidx.compose.ui.Modifier.fillMaxWidth(),
            colors = androidx.compose.material3.CardDefaults.cardColors(
                containerColor = androidx.compose.material3.MaterialTheme.colorScheme.surface
            )
        ) {
            // The same state objects are handed to every row, so only one unit can be edited or
            // confirmed for deletion at a time.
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
