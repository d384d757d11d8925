/*
 * Draws one variant of an item as a card in a lazy list, with its attribute values, barcode, price
 * and stock, and edit and delete buttons. The class keeps the variant list and the shared form and
 * dialog states. Its invoke picks the variant at the given index, builds the card styling, and
 * passes the variant and states to the private row composable. Edit copies every variant field
 * into the form states and opens the form. Delete only stores the variant's id in the confirmation
 * state and removes nothing itself.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BarangVarianEntity

/**
 * The form and dialog states are the caller's MutableState objects, so edits made from any card
 * land in the same shared form.
 */
class BarangVarianItem(
    val items: List<BarangVarianEntity>,
    val editId: MutableState<String?>,
    val formAtribut1: MutableState<String>,
    val formNilai1: MutableState<String>,
    val formAtribut2: MutableState<String>,
    val formNilai2: MutableState<String>,
    val formBarcode: MutableState<String>,
    val formHarga: MutableState<String>,
    val formStok: MutableState<String>,
    val showForm: MutableState<Boolean>,
    val showDeleteConfirmId: MutableState<String?>
) {

    /**
     * The scope parameter is not used. The index must lie within items, or the lookup throws.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val varian = items[index]
        val modifier = Modifier.fillMaxWidth()
        val shape = RoundedCornerShape(8.dp)
        val colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
        Card(modifier = modifier, shape = shape, colors = colors) {
            BarangVarianItemContent(
                varian = varian,
                editId = editId,
                formAtribut1 = formAtribut1,
                formNilai1 = formNilai1,
                formAtribut2 = formAtribut2,
                formNilai2 = formNilai2,
                formBarcode = formBarcode,
                formHarga = formHarga,
                formStok = formStok,
                showForm = showForm,
                showDeleteConfirmId = showDeleteConfirmId
            )
        }
    }
}

/**
 * Row inside the variant card: attributes and values, barcode/price/stock, and the edit and delete
 * buttons. Edit loads the variant into the shared form; delete only marks it for confirmation.
 */
@Composable
private fun BarangVarianItemContent(
    varian: BarangVarianEntity,
    editId: MutableState<String?>,
    formAtribut1: MutableState<String>,
    formNilai1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formNilai2: MutableState<String>,
    formBarcode: MutableState<String>,
    formHarga: MutableState<String>,
    formStok: MutableState<String>,
    showForm: MutableState<Boolean>,
    showDeleteConfirmId: MutableState<String?>
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Only attributes whose value is non-null appear. With atribut1 "Warna", nilai1
            // "Merah" and nilai2 null, the title is "Warna: Merah". If both values are null, the
            // title is empty. A value whose attribute name is null shows as ": value".
            Text(
                listOfNotNull(
                    varian.nilai1?.let { "${varian.atribut1.orEmpty()}: $it" },
                    varian.nilai2?.let { "${varian.atribut2.orEmpty()}: $it" }
                ).joinToString("  "),
                fontWeight = FontWeight.Bold
            )
            // A null harga shows as "-" and a null barcode as empty text.
            Text(
                "Barcode: ${varian.barcode.orEmpty()}  Harga: ${varian.harga ?: "-"}  Stok: ${varian.stok}",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Null text fields become empty strings, and harga is written with its own toString or
        // left empty when null. Stok is always converted to text, so 3 becomes "3". showForm is
        // set last, after all fields hold this variant's values.
        IconButton(onClick = {
            editId.value = varian.id
            formAtribut1.value = varian.atribut1.orEmpty()
            formNilai1.value = varian.nilai1.orEmpty()
            formAtribut2.value = varian.atribut2.orEmpty()
            formNilai2.value = varian.nilai2.orEmpty()
            formBarcode.value = varian.barcode.orEmpty()
            formHarga.value = varian.harga?.toString().orEmpty()
            formStok.value = varian.stok.toString()
            showForm.value = true
        }) {
            Icon(Icons.Default.Edit, contentDescription = "Edit varian")
        }
        // Only the id is recorded. Whatever reads showDeleteConfirmId decides whether the variant
        // is actually removed.
        IconButton(onClick = { showDeleteConfirmId.value = varian.id }) {
            Icon(Icons.Default.Delete, contentDescription = "Hapus varian")
        }
    }
}
