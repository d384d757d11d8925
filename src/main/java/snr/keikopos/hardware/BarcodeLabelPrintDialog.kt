/*
 * Collects two print options in a question dialog and hands them to onPrint when confirmed. The
 * options live in remembered state. Because of the early return, that state is created when the
 * dialog becomes visible and dropped when it hides. Each opening therefore starts with the price
 * shown and the first label size selected.
 */
package snr.keikopos.hardware

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.DialogType

/** Asks whether to print barcode labels for [itemCount] items, with or without price, and the label size. */
@Composable
fun BarcodeLabelPrintDialog(
    visible: Boolean,
    onDismiss: () -> Unit,
    onPrint: (showPrice: Boolean, size: LabelSize) -> Unit,
    itemCount: Int,
    isWideScreen: Boolean,
) {
    if (!visible) return
    var showPrice by remember { mutableStateOf(true) }
    var size by remember { mutableStateOf(LabelSize.entries.first()) }
    CustomDialog(
        title = "Cetak Label Barcode",
        message = "$itemCount barang dari transaksi ini.",
        onConfirm = { onPrint(showPrice, size); onDismiss() },
        onDismiss = onDismiss,
        confirmText = "Cetak",
        dismissText = "Nanti",
        dialogType = DialogType.QUESTION,
        widthFraction = if (isWideScreen) 0.35f else null,
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(checked = showPrice, onCheckedChange = { showPrice = it })
                Text("Tampilkan harga")
            }
            CustomExposedDropdown(
                value = size.label,
                label = "Ukuran label",
                options = LabelSize.entries.map { it.label },
                onValueChange = { v -> LabelSize.entries.firstOrNull { it.label == v }?.let { size = it } },
            )
        }
    }
}
