/*
 * Renders one reservation as a row: name and booking details on the left, a status badge and at
 * most one action button on the right. The status string picks both the badge colour and which
 * button appears. Each button receives an action object built from the shared list state and this
 * reservation, remembered per reservation.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton

/**
 * The list state is not read here; it is only handed to the action objects that the buttons
 * receive.
 */
@Composable
fun ReservasiItemContent(
    res: ReservasiEntity,
    listReservasi: MutableState<List<ReservasiEntity>>
) {
    Row(
        modifier = Modifier
            .padding(CommonUiDimens.spacingMd)
            .fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) gives the text column all leftover width, pushing the status column to the
        // right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text = res.nama, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
            // For example, it shows the date, time, party size followed by "orang", and the table
            // number after "Meja", on one small line.
            Text(
                "${res.tanggal} ${res.jam} - ${res.jumlahOrang} orang - Meja ${res.noMeja}",
                style = MaterialTheme.typography.labelSmall
            )
        }
        Column(horizontalAlignment = Alignment.End) {
            // Only CHECK_IN and DIKONFIRMASI get a 20%-alpha tint; DIPROSES and any unrecognised
            // status share surfaceVariant.
            Surface(
                color = when (res.status) {
                    "CHECK_IN" -> MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                    "DIKONFIRMASI" -> MaterialTheme.colorScheme.tertiary.copy(alpha = 0.2f)
                    "DIPROSES" -> MaterialTheme.colorScheme.surfaceVariant
                    else -> MaterialTheme.colorScheme.surfaceVariant
                },
                shape = MaterialTheme.shapes.extraSmall
            ) { ReservasiStatusContent(res) }
            Spacer(modifier = Modifier.height(4.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(4.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The three checks compare one status against distinct values, so no more than one
                // button shows, and any other status shows none.
                if (res.status == "DIPROSES") {
                    CustomOutlinedButton(
                        "OK",
                        remember(res) { ReservasiDiprosesAction(listReservasi, res) }
                    )
                }
                if (res.status == "DIKONFIRMASI") {
                    CustomButton(
                        "Check-In",
                        remember(res) { ReservasiCheckInAction(listReservasi, res) }
                    )
                }
                if (res.status == "CHECK_IN") {
                    CustomButton(
                        "Selesai",
                        remember(res) { ReservasiSelesaiAction(listReservasi, res) }
                    )
                }
            }

        }
    }
}
