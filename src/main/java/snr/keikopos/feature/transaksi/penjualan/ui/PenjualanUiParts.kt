/*
 * Shared pieces of the sales screens: dialog width fractions that follow the wide-screen check, a
 * summary line, a cart line, and the batch button with its tooltip. The composables only draw the
 * values passed in and report taps through their callbacks. None of them holds state of its own,
 * so the caller owns every line, index and amount shown here.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel

/** Width of the sales dialogs: part of a wide window, the whole of a narrow one. */
internal val dialogWidth: Float get() = if (CommonUiDimens.isWideScreen()) 0.6f else 1f

/** Width of the small sales dialogs (details, confirmations). */
internal val smalldialogWidth: Float get() = if (CommonUiDimens.isWideScreen()) 0.4f else 1f

/** One label/amount line of a sale's summary; a debt is shown in the error colour. */
@Composable
internal fun HistorySummaryRow(label: String, value: Double, isBold: Boolean = false, isDebt: Boolean = false) {
    // Colour and weight are chosen once and given to both texts, so the label and the amount
    // always look alike. isDebt controls only the colour and isBold only the weight, so both can
    // apply at once.
    val color = if (isDebt) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
    val weight = if (isBold) FontWeight.Bold else FontWeight.Normal
    // SpaceBetween pushes the label to the left edge and the amount to the right edge of the full
    // row width.
    Row(Modifier.fillMaxWidth().padding(vertical = 1.dp), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = color, fontWeight = weight, style = MaterialTheme.typography.bodySmall)
        // The amount goes through formatThousandSeparator, so the row takes a raw Double and does
        // no rounding of its own.
        Text(formatThousandSeparator(value), color = color, fontWeight = weight, style = MaterialTheme.typography.bodySmall)
    }
}

/** A cart line: name, qty x price in the sold unit, subtotal, edit and delete. */
@Composable
internal fun CartItemRow(item: JualDetailModel, onEdit: () -> Unit, onRemove: () -> Unit) {
    // A missing conversion factor counts as 1, so the line then shows qty and price unchanged.
    // With konversi 12, qty 24 and harga 1000, the second text shows 2 satuan x 12000 before
    // formatting. The qty is divided and the price multiplied by the factor, so their product
    // stays the same.
    val konversi = item.konversi ?: 1.0
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text column all the width that the badges and buttons leave, so a
        // long name wraps to at most two lines instead of pushing the buttons out.
        Column(Modifier.weight(1f)) {
            // The name falls back to the code and then to an empty string, so a line without
            // either still renders.
            Text(item.namaBarang ?: item.kodeBarang ?: "", style = MaterialTheme.typography.bodyMedium, maxLines = 2)
            Text(
                "${formatThousandSeparator((item.qty ?: 0.0) / konversi)} ${item.satuan ?: ""} x ${formatThousandSeparator((item.harga ?: 0.0) * konversi)}",
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        // The discount badge appears only for a positive subDiscount; a null or zero value hides
        // it.
        if ((item.subDiscount ?: 0.0) > 0) BadgeBox("Disc ${formatThousandSeparator(item.subDiscount ?: 0.0)}", MaterialTheme.colorScheme.error)
        // The subtotal is shown as stored in subTotal and is not recomputed here from qty and
        // price.
        BadgeBox(formatThousandSeparator(item.subTotal ?: 0.0), MaterialTheme.colorScheme.primary, fontSize = MaterialTheme.typography.bodyMedium.fontSize, fontWeight = FontWeight.Bold)
        // Both buttons only forward the tap; the caller binds which line is edited or removed
        // inside onEdit and onRemove.
        CustomIconButton(icon = Icons.Default.Edit, onClick = onEdit, contentDescription = "Edit item", tint = MaterialTheme.colorScheme.primary, size = 38.dp, tooltip = "Edit item")
        CustomIconButton(icon = Icons.Default.Delete, onClick = onRemove, contentDescription = "Hapus item", tint = MaterialTheme.colorScheme.error, size = 38.dp, tooltip = "Hapus item")
    }
}

/**
 * This is an extension on TooltipScope, so it can only be called where a tooltip scope exists. It
 * shows a plain tooltip naming the batch / expiry action and its key hint.
 */
@Composable
internal fun TooltipScope.BatchTooltipText() {
    PlainTooltip { Text("Atur batch / expired (Ctrl+B)") }
}

/**
 * The button closes over originalIndex and passes it to onBatch on click, so the caller learns
 * which line's batch to open.
 */
@Composable
internal fun BatchTooltipContent(onBatch: (Int) -> Unit, originalIndex: Int) {
    CustomIconButton(
        icon = Icons.Default.Inventory,
        onClick = { onBatch(originalIndex) },
        contentDescription = "Batch",
        tint = MaterialTheme.colorScheme.secondary,
        size = 38.dp,
    )
}
