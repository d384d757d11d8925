/*
 * Shows one unit as a card content block: a status badge and name with an optional remove button,
 * barcode and production code badges, then stock, unit price, line total and a margin label. All
 * values come from the passed BarangUnitEntity and parameters, and nothing here keeps state beyond
 * the remembered click lambda. Removal is handed back to the caller through onRemoveUnit, which
 * receives originalIndex and uIdx unchanged, so the caller decides which unit those indices refer
 * to.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.KeikoTheme

/**
 * When onRemoveUnit is null the close button is not drawn, which gives a read-only view;
 * statusColor and satuanLabel are shown as given.
 */
@Composable
fun PembelianCartItemContent(
    unit: BarangUnitEntity,
    onRemoveUnit: ((Int, Int) -> Unit)?,
    originalIndex: Int,
    uIdx: Int,
    statusColor: Color,
    satuanLabel: String
) {
    Column(modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically
            ) {
                BadgeBox(
                    unit.status.uppercase(),
                    statusColor,
                    fontSize = 10.sp
                )
                // The title falls back from nama to barcode, and to "?" when both are null.
                val nama = unit.nama ?: unit.barcode ?: "?"
                Text(
                    text = nama,
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            if (onRemoveUnit != null) {
                // Keyed on the callback and both indices, so the same lambda instance is reused
                // across recompositions until one of them changes.
                val removeUnit = remember(onRemoveUnit, originalIndex, uIdx) {
                    { onRemoveUnit(originalIndex, uIdx) }
                }
                CustomIconButton(
                    icon = Icons.Default.Close,
                    onClick = removeUnit,
                    contentDescription = "Hapus",
                    tint = MaterialTheme.colorScheme.error,
                    size = 24.dp,
                    tooltip = "Hapus"
                )
            }
        }
        // The badge row is only composed when barcode or kodeProduksi has non-blank text, so no
        // empty padded row appears.
        if (!unit.barcode.isNullOrBlank() || !unit.kodeProduksi.isNullOrBlank()) {
            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top
            ) {
                // The barcode badge is skipped when it equals nama, so the same text is not shown
                // as both title and badge.
                if (!unit.barcode.isNullOrBlank() && unit.barcode != unit.nama) {
                    BadgeBox(
                        unit.barcode ?: "",
                        MaterialTheme.colorScheme.outline,
                        fontSize = 10.sp
                    )
                }
                if (!unit.kodeProduksi.isNullOrBlank()) {
                    BadgeBox(
                        "KP: ${unit.kodeProduksi}",
                        MaterialTheme.colorScheme.secondary.copy(alpha = 0.7f),
                        fontSize = 10.sp
                    )
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.CenterVertically
        ) {
            // The stock badge is always shown, with satuanLabel appended after the formatted
            // quantity.
            BadgeBox(
                "${formatThousandSeparator(unit.stok)} $satuanLabel", MaterialTheme.colorScheme.primary,
                fontSize = 11.sp, fontWeight = FontWeight.Bold
            )
            // A null price counts as 0, which hides the price, total and margin parts below.
            val hrg = unit.harga ?: 0.0
            if (hrg > 0) {
                BadgeBox(
                    "@${formatThousandSeparator(hrg)}",
                    MaterialTheme.colorScheme.tertiary,
                    fontSize = 10.sp
                )
                // Line total is price times stock, e.g. 2500 × 4 gives "= " followed by the
                // formatted 10000.
                BadgeBox(
                    "= ${formatThousandSeparator(hrg * unit.stok)}",
                    MaterialTheme.colorScheme.onSurface,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
            // Both hpp and price must be positive, so the ?: 1.0 fallback in the division is never
            // reached and the divisor is never zero.
            if ((unit.hpp ?: 0.0) > 0.0 && hrg > 0.0) {
                // The weighted Spacer takes the leftover width and pushes the margin label to the
                // row's right end.
                Spacer(Modifier.weight(1f))
                val margin = hrg - (unit.hpp ?: 0.0)
                // Margin is relative to hpp and truncated toward zero: price 12000 with hpp 10000
                // gives 20, and price 11234 gives 12.
                val marginPct = ((margin / (unit.hpp ?: 1.0)) * 100).toInt()
                // A non-negative margin uses the theme's success color, while a loss uses the
                // error color.
                Text(
                    "Margin $marginPct%",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (margin >= 0) KeikoTheme.extraColors.success else MaterialTheme.colorScheme.error,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}
