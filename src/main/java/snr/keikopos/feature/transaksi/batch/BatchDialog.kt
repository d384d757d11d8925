package snr.keikopos.feature.transaksi.batch

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

/**
 * Batch number and expiry date of a line. [availableBatch] lists the batches in stock; picking one
 * fills both fields. In edit mode the fields can also be typed (a new batch on a purchase).
 */
@Composable
fun BatchDialog(
    isVisible: Boolean,
    isEditMode: Boolean,
    noBatchInput: String,
    tglExpiredInput: String,
    availableBatch: List<BatchStockEntity>,
    onAddBatch: (String, String) -> Unit,
    onCancel: () -> Unit,
) {
    if (!isVisible) return
    var noBatch by remember(noBatchInput) { mutableStateOf(noBatchInput) }
    var tglExpired by remember(tglExpiredInput) { mutableStateOf(tglExpiredInput) }
    CustomDialog(
        title = "Batch / Kedaluwarsa",
        onConfirm = { if (noBatch.isNotBlank()) onAddBatch(noBatch.trim(), tglExpired.trim()) },
        onDismiss = onCancel,
        confirmText = "Simpan",
        dialogType = DialogType.INFO,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            CustomInput(value = noBatch, onValueChange = { noBatch = it }, label = "No. Batch", readOnly = !isEditMode, modifier = Modifier.fillMaxWidth())
            CustomInput(value = tglExpired, onValueChange = { tglExpired = it }, label = "Tgl Kedaluwarsa (yyyy-MM-dd)", readOnly = !isEditMode, modifier = Modifier.fillMaxWidth())
            availableBatch.forEach { b ->
                Row(modifier = Modifier.fillMaxWidth().clickable { noBatch = b.noBatch; tglExpired = b.tglExp ?: "" }.padding(4.dp)) {
                    Text("${b.noBatch}  exp ${b.tglExp ?: "-"}  stok ${b.stok}", style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    }
}
