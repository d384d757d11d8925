package snr.keikopos.feature.master

import androidx.compose.foundation.layout.fillMaxWidth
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
 * Renders one variant row with two attribute/value pairs; all rows share these form states, so one
 * form serves every variant.
 */
class BarangVarianItem(
    val items: List<BarangVarianEntity>,
    val editId: MutableState<Int?>,
    val formAtribut1: MutableState<String>,
    val formNilai1: MutableState<String>,
    val formAtribut2: MutableState<String>,
    val formNilai2: MutableState<String>,
    val formBarcode: MutableState<String>,
    val formHarga: MutableState<String>,
    val formStok: MutableState<String>,
    val showForm: MutableState<Boolean>,
    val showDeleteConfirmId: MutableState<Int?>
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must be within items, or this throws during composition.
        val varian = items[index]
        val modifier = Modifier.fillMaxWidth()
        val shape = RoundedCornerShape(8.dp)
        val colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        )
        Card(modifier = modifier, shape = shape, colors = colors) {
            // Passing the shared states means selecting a variant here overwrites whatever another
            // row put in the form.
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
