package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ReservasiEntity

/** Stores a new reservation and adds it to the list. */
fun addReservasi(listReservasi: MutableState<List<ReservasiEntity>>, res: ReservasiEntity) {
    DatabaseHelper.database.reservasiDao().upsert(res)
    listReservasi.value = listReservasi.value + res
}

/**
 * Stores the new [status] of [res] and updates the list. The reserved table (by its nomor) follows:
 * DIKONFIRMASI sets it to RESERVASI, CHECK_IN to TERISI; paying the order frees it later.
 */
fun setReservasiStatus(listReservasi: MutableState<List<ReservasiEntity>>, res: ReservasiEntity, status: String) {
    val db = DatabaseHelper.database
    val updated = res.copy(status = status)
    db.reservasiDao().upsert(updated)
    val mejaStatus = when (status) {
        "DIKONFIRMASI" -> "RESERVASI"
        "CHECK_IN" -> "TERISI"
        else -> null
    }
    if (mejaStatus != null && res.noMeja.isNotBlank()) {
        db.mejaDao().getAll().firstOrNull { it.nomor == res.noMeja }?.let { db.mejaDao().updateStatus(it.id, mejaStatus) }
    }
    listReservasi.value = listReservasi.value.map { if (it.id == res.id) updated else it }
}

/** "OK": DIPROSES → DIKONFIRMASI. */
internal class ReservasiDiprosesAction(
    private val listReservasi: MutableState<List<ReservasiEntity>>,
    private val res: ReservasiEntity
) : () -> Unit {
    override fun invoke() = setReservasiStatus(listReservasi, res, "DIKONFIRMASI")
}

/** "Check-In": DIKONFIRMASI → CHECK_IN. */
internal class ReservasiCheckInAction(
    private val listReservasi: MutableState<List<ReservasiEntity>>,
    private val res: ReservasiEntity
) : () -> Unit {
    override fun invoke() = setReservasiStatus(listReservasi, res, "CHECK_IN")
}

/** "Selesai": CHECK_IN → SELESAI (the row leaves the list). */
internal class ReservasiSelesaiAction(
    private val listReservasi: MutableState<List<ReservasiEntity>>,
    private val res: ReservasiEntity
) : () -> Unit {
    override fun invoke() = setReservasiStatus(listReservasi, res, "SELESAI")
}

/** Status badge text of a reservation row. */
@Composable
internal fun ReservasiStatusContent(res: ReservasiEntity) {
    Text(
        res.status,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.labelSmall
    )
}
