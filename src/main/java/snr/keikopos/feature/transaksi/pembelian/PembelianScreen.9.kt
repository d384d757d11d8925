package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.feature.transaksi.pembelian.unit.UnitImportData
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatCurrency

// Preview sheet for a unit import: summary rows, the list of units and the action buttons.
@Composable
private fun ColumnScope.UnitImportPreviewSheet(
    data: UnitImportData,
    viewModel: PembelianViewModel
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth().wrapContentHeight()) {
        Column(modifier = Modifier.padding(20.dp)) {
            Text(
                "Preview Import ${UnitLabelHelper.getUnitLabel()}",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleLarge
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))

            // Header informasi
            if (data.noDo.isNotBlank()) SummaryRow("No DO", data.noDo)
            if (data.supplier.isNotBlank()) SummaryRow("Supplier", data.supplier)
            if (data.keterangan.isNotBlank()) SummaryRow("Keterangan", data.keterangan)
            if (data.kodeBarang.isNotBlank()) SummaryRow("Kode Barang", data.kodeBarang)
            if (data.namaBarang.isNotBlank()) SummaryRow("Nama Barang", data.namaBarang)
            // Harga and diskon rows appear only for values above zero, so a zero or negative
            // amount hides the row.
            if (data.harga > 0) SummaryRow("Harga", formatCurrency(data.harga))
            if (data.diskon > 0) SummaryRow("Diskon", formatCurrency(data.diskon))
            if (data.kodeProduksi.isNotBlank()) SummaryRow("Kode Produksi", data.kodeProduksi)

            androidx.compose.material3.HorizontalDivider(
                modifier = Modifier.padding(vertical = 8.dp)
            )

            // Daftar unit
            Text(
                "Units (${data.units.size})",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )
            androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))

            // Header Rincian Unit
            Row(
                modifier = Modifier.fillMaxWidth()
                    .background(
                        MaterialTheme.colorScheme.surfaceVariant,
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            topStart = 6.dp, topEnd = 6.dp
                        )
                    )
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // The four weights (0.4, 2, 0.6 and 0.8, total 3.8) must match the unit rows
                // below, or the columns stop lining up. The name column gets 2/3.8, about 53% of
                // the width.
                Text(
                    "No",
                    modifier = Modifier.weight(0.4f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Barcode / Nama",
                    modifier = Modifier.weight(2f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    "Qty",
                    modifier = Modifier.weight(0.6f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
                Text(
                    "Harga",
                    modifier = Modifier.weight(0.8f),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.End
                )
            }

            // List unit dengan border, sudut bawah membulat
            Column(
                modifier = Modifier.fillMaxWidth()
                    .heightIn(max = 250.dp)
                    .verticalScroll(androidx.compose.foundation.rememberScrollState())
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        androidx.compose.foundation.shape.RoundedCornerShape(
                            bottomEnd = 6.dp,
                            bottomStart = 6.dp
                        )
                    )
            ) {
                // Every unit is composed at once in a plain Column and not a lazy list. The 250dp
                // height cap with vertical scrolling keeps a long import from pushing the buttons
                // off the sheet.
                data.units.forEachIndexed { idx, unit ->
                    val rowColor = if (idx % 2 == 0) {
                        MaterialTheme.colorScheme.surface.copy(alpha = 0.5f)
                    } else {
                        androidx.compose.ui.graphics.Color.Transparent
                    }
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .background(rowColor)
                            .padding(horizontal = 8.dp, vertical = 5.dp),
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically
                    ) {
                        // Row numbers start at one, while idx starts at zero.
                        Text(
                            "${idx + 1}",
                            modifier = Modifier.weight(0.4f),
                            fontSize = 11.sp
                        )
                        Column(modifier = Modifier.weight(2f)) {
                            // When namaUnit is blank the barcode takes its place as the main line.
                            Text(
                                unit.namaUnit.ifBlank { unit.barcode },
                                fontSize = 12.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis
                            )
                            // The barcode sub-line appears only when both values are present.
                            // Otherwise it would repeat the fallback shown above, or be an empty
                            // line.
                            if (unit.namaUnit.isNotBlank() && unit.barcode.isNotBlank()) {
                                Text(
                                    unit.barcode,
                                    fontSize = 10.sp,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    maxLines = 1
                                )
                            }
                        }
                        // toLong() drops any fractional part instead of rounding, so a qty of 2.7
                        // shows as 2.
                        Text(
                            "${unit.qty.toLong()}",
                            modifier = Modifier.weight(0.6f),
                            fontSize = 12.sp,
                            textAlign = TextAlign.End
                        )
                        // A null harga is shown as a zero amount, not left out.
                        Text(
                            formatCurrency(unit.harga ?: 0.0),
                            modifier = Modifier.weight(0.8f),
                            fontSize = 11.sp,
                            textAlign = TextAlign.End,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                }
            }

            androidx.compose.foundation.layout.Spacer(Modifier.height(16.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Both buttons use weight 1f, so they split the row width evenly after the 8dp
                // gap.
                CustomOutlinedButton(
                    text = "BATAL",
                    onClick = { viewModel.closeUnitImportPreview() },
                    modifier = Modifier.weight(1f),
                    accessibilityLabel = "Batal impor satuan"
                )
                // The preview does not change the cart itself. Applying is left entirely to
                // applyUnitImport on the view model.
                CustomButton(
                    text = "TERAPKAN ke CART",
                    onClick = {
                        viewModel.applyUnitImport()
                    },
                    modifier = Modifier.weight(1f),
                    accessibilityLabel = "Terapkan impor satuan ke cart"
                )
            }
        }
    }
}
