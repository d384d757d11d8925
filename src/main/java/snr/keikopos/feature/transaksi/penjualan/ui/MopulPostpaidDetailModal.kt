/*
 * Shows the details of one postpaid bill in a responsive sheet, with two actions: check its
 * status, and pay or reprint. MopulPostpaidDetailModal composes nothing when hidden or when there
 * is no item. Otherwise it builds a header, a list of label/value rows drawn by the private
 * DetailRow, and a row of two buttons. Both buttons pass the same item back to the caller's
 * callbacks. The caller's isProcessing flag disables the status button and puts the pay button
 * into its loading state.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.orangeMaterial

@Composable
fun MopulPostpaidDetailModal(
    visible: Boolean,
    item: MopulPostpaidModel?,
    onCheckStatus: (MopulPostpaidModel) -> Unit,
    onPay: (MopulPostpaidModel) -> Unit,
    onClose: () -> Unit,
    isProcessing: Boolean = false
) {
    // This early return runs before any state is remembered, so the sheet state exists only while
    // the modal is shown. It also means the visible value passed below is always true.
    if (!visible || item == null) return
    
    // skipPartiallyExpanded makes the sheet open straight to full height, without stopping at a
    // half-expanded position.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    
    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen(),
        widthFraction = smalldialogWidth
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Detail Tagihan Postpaid", style = MaterialTheme.typography.titleLarge)
                CustomIconButton(
                    icon = Icons.Default.Cancel,
                    onClick = onClose,
                    contentDescription = "Tutup",
                    tooltip = "Tutup detail tagihan"
                )
            }

            HorizontalDivider(modifier = Modifier.padding(vertical = 12.dp))

            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                DetailRow("Ref id", item.refId ?: "-")
                DetailRow("id Pelanggan", item.hp ?: "-")
                DetailRow("Nama Produk", item.trName ?: "-", isBold = true)
                DetailRow("Pelanggan / ID", item.hp ?: "-")
                DetailRow("Periode", item.period ?: "-")

                // A missing nominal counts as 0.0, so the Tagihan row is left out. Admin, by
                // contrast, is always shown: a null admin still appears as the formatted 0.0.
                if ((item.nominal ?: 0.0) > 0.0) DetailRow("Tagihan", formatCurrency(item.nominal ?: 0.0))
                DetailRow("Admin", formatCurrency(item.admin ?: 0.0))
                if ((item.denda ?: 0.0) > 0.0) DetailRow("Denda", formatCurrency(item.denda ?: 0.0))

                Spacer(modifier = Modifier.height(8.dp))
                // The total comes straight from sellingPrice rather than being summed from
                // nominal, admin and denda. It can therefore differ from the rows above it.
                DetailRow("Total Bayar", formatCurrency(item.sellingPrice ?: 0.0), isBold = true, color = MaterialTheme.colorScheme.primary)

            }

            Spacer(modifier = Modifier.height(24.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Treated as paid when the message reports success or a reference number is present
                val isPaid = item.message?.contains("SUCCESS", ignoreCase = true) == true || !item.noref.isNullOrBlank()

                // Status checks are blocked while a request is running, which keeps a second call
                // from starting on top of the first.
                CustomOutlinedButton(
                    text = "Cek Status",
                    onClick = { onCheckStatus(item) },
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Refresh,
                    enabled = !isProcessing,
                    contentDescription = "Cek status tagihan postpaid"
                )

                // The same onPay callback fires whether the button reads Bayar or Cetak Ulang, so
                // the caller decides what to do from the item. For example, the message "Trx
                // Success" matches SUCCESS ignoring case, so the button reads Cetak Ulang in the
                // secondary colour. A blank noref together with a null message gives Bayar.
                CustomButton(
                    text = if (isPaid) "Cetak Ulang" else "Bayar",
                    onClick = { onPay(item) },
                    modifier = Modifier.weight(1f),
                    isLoading = isProcessing,
                    containerColor = if (isPaid) MaterialTheme.colorScheme.secondary else MaterialTheme.colorScheme.primary,
                    contentDescription = if (isPaid) "Cetak ulang struk" else "Bayar tagihan"
                )
            }
        }
    }
}

/**
 * Draws one row with the label on the left and the value right-aligned in the remaining width. The
 * value's colour is chosen in order: status colours when isStatus is set, otherwise the given
 * colour unless it is Unspecified, otherwise onSurface. isBold switches the value to bodyLarge
 * with bold weight.
 */
@Composable
private fun DetailRow(label: String, value: String, isBold: Boolean = false, isStatus: Boolean = false, modifier: Modifier = Modifier, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified) {
    Row(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top
    ) {
        Text(text = label, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(
            text = value,
            style = if (isBold) MaterialTheme.typography.bodyLarge else MaterialTheme.typography.bodyMedium,
            fontWeight = if (isBold) FontWeight.Bold else FontWeight.Normal,
            color = if (isStatus) {
                when {
                    // The checks run in order, so a value containing both SUCCESS and PENDING gets
                    // the success colour. Any value matching neither check, such as "FAILED" or an
                    // empty string, falls through to the error colour.
                    value.contains("SUCCESS", ignoreCase = true) -> KeikoTheme.extraColors.success
                    value.contains("PENDING", ignoreCase = true) || value.contains("PROCESS", ignoreCase = true) -> orangeMaterial
                    else -> MaterialTheme.colorScheme.error
                }
            } else if (color != androidx.compose.ui.graphics.Color.Unspecified) color else MaterialTheme.colorScheme.onSurface,
            textAlign = TextAlign.End
        )
    }
}
