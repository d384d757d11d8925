/*
 * Records the current cart as an abandoned sale in the void log, then clears it. The cart lines go
 * into an ABANDON void record that also holds a JSON snapshot of the items. Deleting the temp
 * snapshot, the notice and the reset run only after the upsert returns. If any step throws, only
 * an error toast appears and no later step runs.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.AbandonedItem
import snr.keikopos.util.DateTimeUtils

internal suspend fun PenjualanViewModel.executeVoid(reason: String) {
        try {
            val db = DatabaseHelper.database
            // Snapshot of the abandoned cart, stored as JSON with the void record
            val snapshotItems = state.cartItems.map { c ->
                AbandonedItem(c.kodeBarang ?: "", c.namaBarang ?: "", c.qty ?: 0.0, c.harga ?: 0.0, c.subTotal ?: 0.0)
            }
            // Null fields were already defaulted to "" or 0.0 in the mapping above, so every item
            // encodes with all five values present.
            val snapshotData = Json.encodeToString(ListSerializer(AbandonedItem.serializer()), snapshotItems)

            // The id and refId come from two separate clock reads, so their millisecond values can
            // differ. nilai sums subTotal with null as 0; for example 10000, null and 2500 give
            // 12500. qtyHapus counts cart lines, not item quantities. The session user fills both
            // approver and executor, and is "" when absent.
            db.jualVoidDao().upsert(
                JualVoidEntity(
                    id = "JV-ABANDON-${Clock.System.now().toEpochMilliseconds()}",
                    tipe = "ABANDON",
                    refId = "DRAFT-${Clock.System.now().toEpochMilliseconds()}",
                    nilai = state.cartItems.sumOf { i -> i.subTotal ?: 0.0 },
                    qtyHapus = state.cartItems.size,
                    customer = state.customerNama,
                    disetujuiOleh = sessionManager.userId ?: "",
                    dieksekusiOleh = sessionManager.userId ?: "",
                    alasan = reason,
                    createdAt = DateTimeUtils.getCurrentDateTimeString(),
                    snapshotData = snapshotData
                )
            )

            // Runs only once the void record is stored, so the temp snapshot is never dropped
            // without a logged copy.
            deleteTempSnapshot()

            notify("Cart dibatalkan — tercatat di Void Log", ToastLevel.Warning)
            // Comes last, so a failure at any earlier step leaves the cart in place.
            resetTransaction()
        } catch (e: Exception) {
            notify("Gagal mencatat void: ${e.message}", ToastLevel.Danger)
        }
    }
