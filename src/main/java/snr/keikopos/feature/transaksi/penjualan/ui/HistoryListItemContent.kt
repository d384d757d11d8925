/*
 * Draws one sales transaction header from a shared list as a clickable card inside a lazy list,
 * switching between a compact phone layout and a wider layout according to isWideScreen. Tapping
 * the card or its eye button toggles a single shared expanded id: collapsing clears it, and
 * expanding first hands the header to onExpand and then stores its id. An expanded row reads its
 * line items from expandedDetails by the header id and shows them under the card, followed by a
 * payment summary built from the header fields. Print, edit, delete and undelete buttons exist
 * only when their callbacks are non-null, and each receives the row's list index rather than the
 * transaction id.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.BadgeBox
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel

/**
 * Holds everything a row needs as constructor state, so one instance can be invoked for every
 * index of the list. expandedId is shared by all rows, so at most one transaction is expanded at a
 * time. expandedDetails must be keyed by the same values that JualHeadModel.id carries. A null
 * callback removes its button entirely rather than disabling it.
 */
class HistoryListItemContent(
    private val items: List<*>,
    private val expandedId: MutableState<Any?>,
    private val onEdit: ((Int) -> Unit)?,
    private val onExpand: (JualHeadModel) -> Unit,
    private val expandedDetails: Map<Any?, List<JualDetailModel>>,
    private val isWideScreen: State<Boolean>,
    private val onReprint: ((Int) -> Unit)?,
    private val onUndelete: ((Int) -> Unit)?,
    private val onDelete: ((Int) -> Unit)?
) {
    /**
     * Renders the row at index; the itemScope argument is received but not read here. isExpanded
     * and isDeleted are recomputed on every composition, so the click lambdas below close over the
     * values from the latest recomposition after expandedId or the list changes.
     */
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // Every element of items at index must be a JualHeadModel, otherwise this unchecked cast
        // throws ClassCastException before anything is drawn.
        val item = items[index] as JualHeadModel
        // A null expandedId leaves every row with a non-null id collapsed; a matching id opens
        // only this row.
        val isExpanded = expandedId.value == item.id
        // Only the value 1 counts as deleted in every check below; any other value renders the row
        // as active.
        val isDeleted = item.isDeleted

        Column {
            // Card Header Section
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable {
                       // Toggle rule shared with both eye buttons: a tap on the open row closes
                       // it, and a tap on a closed row opens it. Because expandedId holds a single
                       // id, opening a row also closes whichever other row was open.
                       if (isExpanded) expandedId.value = null
                       else {
                           // onExpand runs before the id is stored, so the caller receives the
                           // header in the same click that makes the detail section appear. That
                           // section shows loading text until expandedDetails holds a non-empty
                           // list for this id.
                           onExpand(item)
                           expandedId.value = item.id
                       }
                   }
                    .padding(CommonUiDimens.spacingSm)
            ) {
                // State<Boolean> is non-null, so this branch is simply the narrow layout; reading
                // value here makes the row recompose when the flag flips.
                if (isWideScreen.value == false) {
                    // --- LAYOUT MOBILE ---

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Kiri: Nama Customer
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Customer name leads the phone layout; a null name falls back to
                                // UMUM, and deleted rows are tinted with the error colour.
                                Text(
                                    text = item.namaCustomer ?: "UMUM",
                                    color = if (isDeleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                // Deleted rows also get a DELETED badge beside the name.
                                if (isDeleted == 1) {
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                            }

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Status Lunas/Kredit
                                if (item.lunas != false && (item.sisa ?: 0.0) <= 0) {
                                    // LUNAS needs lunas not false (true or null) and sisa at most
                                    // zero, with null sisa read as 0. For example, lunas null with
                                    // sisa null gives LUNAS, while lunas true with sisa 5000, or
                                    // lunas false with sisa 0, gives PIUTANG.
                                    BadgeBox("LUNAS", Color(0xFF4CAF50))
                                } else {
                                    BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                }

                                // Tanggal
                                Text(
                                    text = formatDateTimeString(item.tanggal),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }

                        // Kanan: Total
                        Text(
                            text = formatThousandSeparator(item.total ?: 0.0),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )
                    }

                    // Separates the name and total row from the row carrying cashier, transaction
                    // number and actions.
                    Spacer(Modifier.height(4.dp))

                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The cashier id is shown only when it has non-blank text; the non-null
                        // assertion below relies on this check.
                        if (!item.userId.isNullOrBlank()) {
                            Text(
                                text = item.userId!!,
                                color = MaterialTheme.colorScheme.primary,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.labelSmall
                            )
                        }

                        // Transaction number takes the remaining width and is cut to one
                        // ellipsised line, so the action icons to its right keep their room;
                        // deleted rows are struck through.
                        Text(
                            modifier = Modifier.weight(1f),
                            text = item.noTrx,
                            color = MaterialTheme.colorScheme.primary,
                            textDecoration = if (isDeleted == 1) TextDecoration.LineThrough else null,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                            style = MaterialTheme.typography.labelSmall
                        )

                        // Paling Ujung: Action Icons
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The eye icon flips with isExpanded and runs the same toggle as
                            // tapping the card.
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = {
                                    if (isExpanded) expandedId.value = null
                                    else {
                                        onExpand(item)
                                        expandedId.value = item.id
                                    }
                                },
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 32.dp,
                                tooltip = "Detail"
                            )

                            // Print and the other action buttons pass the list index, not item.id,
                            // so the caller must resolve the transaction from the same items list
                            // it gave this class.
                            onReprint?.let {
                                CustomIconButton(
                                    icon = Icons.Default.Print,
                                    onClick = { it(index) },
                                    contentDescription = "Print",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    size = 32.dp,
                                    tooltip = "Print"
                                )
                            }

                            // Edit is dropped for deleted rows even when onEdit is provided,
                            // because takeIf yields null when isDeleted is 1.
                            onEdit?.takeIf { isDeleted != 1 }?.let {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = { it(index) },
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.tertiary,
                                    size = 32.dp,
                                    tooltip = "Edit"
                                )
                            }

                            // Delete and undelete are mutually exclusive. A deleted row can only
                            // be restored and an active row can only be deleted, and each button
                            // still needs its own non-null callback.
                            if (isDeleted == 1) {
                                onUndelete?.let {
                                    CustomIconButton(
                                        icon = Icons.Default.Restore,
                                        onClick = { it(index) },
                                        contentDescription = "Undelete",
                                        tint = MaterialTheme.colorScheme.primary,
                                        size = 32.dp,
                                        tooltip = "Undelete"
                                    )
                                }
                            } else {
                                onDelete?.let {
                                    CustomIconButton(
                                        icon = Icons.Default.Delete,
                                        onClick = { it(index) },
                                        contentDescription = "Hapus",
                                        tint = MaterialTheme.colorScheme.error,
                                        size = 32.dp,
                                        tooltip = "Hapus"
                                    )
                                }
                            }
                        }
                    }
                } else {
                    // --- LAYOUT TABLET/WIDE ---

                    // BARIS 1: Info Utama (HEAD)
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        // Wide layout: the left column stacks transaction number, then customer
                        // and date, then cashier id, while the total and the actions sit to its
                        // right in the same row.
                        Column(modifier = Modifier.weight(1f)) {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Here the transaction number is the title, struck through and in
                                // the error colour for deleted rows.
                                Text(
                                    text = item.noTrx,
                                    color = if (isDeleted == 1) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                                    fontWeight = FontWeight.Bold,
                                    textDecoration = if (isDeleted == 1) TextDecoration.LineThrough else null,
                                    style = MaterialTheme.typography.bodyMedium
                                )
                                if (isDeleted == 1) {
                                    BadgeBox("DELETED", MaterialTheme.colorScheme.error)
                                }
                                // This is the exact negation of the phone layout's LUNAS test, so
                                // the same transactions are flagged. Unlike the phone layout,
                                // settled rows get no LUNAS badge here.
                                if (item.lunas == false || (item.sisa ?: 0.0) > 0) {
                                    BadgeBox("PIUTANG", MaterialTheme.colorScheme.error)
                                }
                            }

                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // Customer falls back to UMUM as in the phone layout and is joined
                                // to the date by a bullet separator.
                                Text(
                                    text = item.namaCustomer ?: "UMUM",
                                    color = MaterialTheme.colorScheme.primary,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    " • ",
                                    color = MaterialTheme.colorScheme.outline,
                                    style = MaterialTheme.typography.labelSmall
                                )
                                Text(
                                    text = formatDateTimeString(item.tanggal),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }

                            // This row only ever holds the cashier id and renders empty when the
                            // id is null or blank.
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                if (!item.userId.isNullOrBlank()) {
                                    Text(
                                        text = item.userId!!,
                                        color = MaterialTheme.colorScheme.primary,
                                        fontWeight = FontWeight.Medium,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }
                            }


                        }

                        // Kanan: Total
                        Text(
                            modifier = Modifier.padding(horizontal = 8.dp),
                            text = formatThousandSeparator(item.total ?: 0.0),
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleSmall
                        )

                        // Same action set and visibility rules as the phone layout, with 36 dp
                        // buttons instead of 32 dp.
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            CustomIconButton(
                                icon = if (isExpanded) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                                onClick = {
                                    if (isExpanded) expandedId.value = null
                                    else {
                                        onExpand(item)
                                        expandedId.value = item.id
                                    }
                                },
                                contentDescription = "Detail",
                                tint = MaterialTheme.colorScheme.primary,
                                size = 36.dp,
                                tooltip = "Detail"
                            )

                            onReprint?.let {
                                CustomIconButton(
                                    icon = Icons.Default.Print,
                                    onClick = { it(index) },
                                    contentDescription = "Print",
                                    tint = MaterialTheme.colorScheme.secondary,
                                    size = 36.dp,
                                    tooltip = "Print"
                                )
                            }

                            // As in the phone layout, Edit is hidden for deleted rows regardless
                            // of onEdit.
                            onEdit?.takeIf { isDeleted != 1 }?.let {
                                CustomIconButton(
                                    icon = Icons.Default.Edit,
                                    onClick = { it(index) },
                                    contentDescription = "Edit",
                                    tint = MaterialTheme.colorScheme.tertiary,
                                    size = 36.dp,
                                    tooltip = "Edit"
                                )
                            }

                            if (isDeleted == 1) {
                                onUndelete?.let {
                                    CustomIconButton(
                                        icon = Icons.Default.Restore,
                                        onClick = { it(index) },
                                        contentDescription = "Undelete",
                                        tint = MaterialTheme.colorScheme.primary,
                                        size = 36.dp,
                                        tooltip = "Undelete"
                                    )
                                }
                            } else {
                                onDelete?.let {
                                    CustomIconButton(
                                        icon = Icons.Default.Delete,
                                        onClick = { it(index) },
                                        contentDescription = "Hapus",
                                        tint = MaterialTheme.colorScheme.error,
                                        size = 36.dp,
                                        tooltip = "Hapus"
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // Expandable Details Section
            if (isExpanded) {
                // A missing entry and an entry mapped to an empty list look the same here: both
                // keep the loading text, including for a transaction that has no lines at all.
                val details = expandedDetails[item.id] ?: emptyList()
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 0.dp, start = 12.dp, end = 12.dp, bottom = 8.dp)
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f), shape = MaterialTheme.shapes.small)
                        .padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    if (details.isEmpty()) {
                        Text("Memuat detail...", modifier = Modifier.padding(8.dp), style = MaterialTheme.typography.labelSmall)
                    } else {
                        // Lines are numbered from 1 in list order, so the third detail shows 3.
                        details.forEachIndexed { dIndex, detail ->
                            Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                // Nama Barang & Urutan
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Text("${dIndex + 1}. ",
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                    Text(
                                        modifier = Modifier.weight(1f),
                                        text = detail.namaBarang ?: "",
                                        fontWeight = FontWeight.SemiBold,
                                        style = MaterialTheme.typography.labelSmall
                                    )
                                }

                                // Kode, Satuan, Diskon & Kalkulasi
                                Row(
                                    modifier = Modifier.padding(top = 2.dp).fillMaxWidth(),
                                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    // Fixed indent that pushes the second line of each detail to
                                    // the right of the number column.
                                    Spacer(Modifier.width(16.dp))
                                    // A null code or unit still produces a badge, with empty text.
                                    BadgeBox(detail.kodeBarang ?: "", MaterialTheme.colorScheme.outline)
                                    BadgeBox(detail.satuan ?: "", MaterialTheme.colorScheme.secondary)

                                    // The discount badge appears only for a positive subDiscount;
                                    // null or zero adds nothing.
                                    if ((detail.subDiscount ?: 0.0) > 0) {
                                        BadgeBox("Disc: ${formatThousandSeparator(detail.subDiscount ?: 0.0)}", MaterialTheme.colorScheme.error)
                                    }

                                    // The weighted spacer pushes the quantity-times-price and line
                                    // subtotal badges to the right edge.
                                    Spacer(Modifier.weight(1f))

                                    // Shows qty and harga with nulls as 0; the amount beside it is
                                    // taken from detail.subTotal, not recomputed from them.
                                    BadgeBox("${formatThousandSeparator(detail.qty ?: 0.0)} x ${formatThousandSeparator(detail.harga ?: 0.0)}",MaterialTheme.colorScheme.outline, fontSize = 12.sp)
                                    BadgeBox(formatThousandSeparator(detail.subTotal ?: 0.0),MaterialTheme.colorScheme.primary, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        // The divider is drawn only after real lines, separating them from the
                        // summary.
                        HorizontalDivider(Modifier.padding(vertical = 4.dp), thickness = 0.5.dp, color = MaterialTheme.colorScheme.outlineVariant)
                    }

                    // BAGIAN RINGKASAN (HEAD)
                    val subtotalItems = if (details.isNotEmpty()) {
                        // With lines loaded, the item subtotal is the sum of their subTotal
                        // values, with nulls as 0. Without lines, it is backed out of the header
                        // as total minus charge plus discAkhir. For example, total 95000, charge
                        // 5000 and discAkhir 10000 give 100000.
                        details.sumOf { it.subTotal ?: 0.0 }
                    } else {
                        (item.total ?: 0.0) - (item.charge ?: 0.0) + (item.discAkhir ?: 0.0)
                    }

                    HistorySummaryRow("Subtotal Item", subtotalItems)
                    // Final discount and other charges are listed only when positive; a null
                    // amount counts as 0.
                    if ((item.discAkhir ?: 0.0) > 0) HistorySummaryRow("Potongan Akhir", item.discAkhir ?: 0.0)
                    if ((item.charge ?: 0.0) > 0) HistorySummaryRow("Biaya Lain-lain", item.charge ?: 0.0)

                    // The total is always shown and bold, using 0 for a null total.
                    HistorySummaryRow("Total Transaksi", item.total ?: 0.0, isBold = true)

                    Spacer(Modifier.height(4.dp))

                    // Each payment and point line appears only for a positive amount, so a sale
                    // paid only in cash lists just Tunai.
                    if ((item.tunai ?: 0.0) > 0) HistorySummaryRow("Tunai", item.tunai ?: 0.0)
                    if ((item.nonTunai ?: 0.0) > 0) HistorySummaryRow("Kartu/Non-Tunai", item.nonTunai ?: 0.0)
                    if ((item.pointPay ?: 0.0) > 0) HistorySummaryRow("Bayar Pakai Point", item.pointPay ?: 0.0)
                    if ((item.pointGet ?: 0.0) > 0) HistorySummaryRow("Point Didapat", item.pointGet ?: 0.0)

                    // Status Kembalian / Sisa
                    if ((item.change ?: 0.0) > 0) {
                        // Change and debt are exclusive: any positive change hides the debt row,
                        // even when lunas is false.
                        HistorySummaryRow("Kembali", item.change ?: 0.0)
                    } else if ((item.sisa ?: 0.0) > 0 || item.lunas == false) {
                        // The debt row shows when sisa is positive or lunas is false. With lunas
                        // false and sisa null, it displays 0 flagged as debt.
                        HistorySummaryRow("Sisa (Piutang)", item.sisa ?: 0.0, isDebt = true)
                        // The due date line is added only under the debt row and only when jTempo
                        // is set.
                        item.jTempo?.let {
                            Text("Jatuh Tempo: ${formatDateTimeString(it)}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
            }
        }
    }
}
