package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BatchStockEntity

/** Location used when a transaction line names none. */
internal const val DEFAULT_LOKASI = "TK"

/**
 * Moves stock for transaction lines: the item's stock at the location, and with it the variant,
 * the batch or the serial unit the line names. [qty] is in base units; positive raises stock.
 */
internal class StockMover(private val db: KeikoDatabase) {

    fun move(
        kodeBarang: String?,
        lokasi: String?,
        qty: Double,
        varianId: String? = null,
        noBatch: String? = null,
        tglExpired: String? = null,
        unitId: String? = null,
    ) {
        val kode = kodeBarang?.takeIf { it.isNotBlank() } ?: return
        if (qty == 0.0) return
        val lok = lokasi?.takeIf { it.isNotBlank() } ?: DEFAULT_LOKASI
        val now = System.currentTimeMillis()
        db.stockDao().addStok(kode, lok, qty)

        if (!varianId.isNullOrBlank()) {
            val varianDao = db.barangVarianDao()
            varianDao.selectById(varianId)?.let { varianDao.updateStok(it.id, it.stok + qty, now) }
        }

        if (!noBatch.isNullOrBlank()) {
            val batchDao = db.batchStockDao()
            val batch = batchDao.selectByBarang(kode).firstOrNull { it.noBatch == noBatch && it.lokasi == lok }
                ?: batchDao.selectByBarang(kode).firstOrNull { it.noBatch == noBatch }
            if (batch != null) {
                batchDao.upsert(batch.copy(stok = batch.stok + qty, updatedAt = now))
            } else if (qty > 0) {
                batchDao.upsert(
                    BatchStockEntity(
                        id = "$kode@$noBatch@$lok", kodeBarang = kode, noBatch = noBatch, lokasi = lok,
                        tglExp = tglExpired, stok = qty, updatedAt = now,
                    )
                )
            }
        }

        if (!unitId.isNullOrBlank()) {
            val unitDao = db.barangUnitDao()
            unitDao.selectByBarang(kode).firstOrNull { it.id == unitId }?.let { unit ->
                // A sold unit leaves the shelf; a returned or bought one is available again.
                unitDao.upsert(unit.copy(status = if (qty < 0) "TERJUAL" else "TERSEDIA", isSync = 0, updatedAtMs = now))
            }
        }
    }
}
