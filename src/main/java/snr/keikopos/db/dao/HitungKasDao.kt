/*
 * Saves cash-count entries and returns one cashier's entries for a single day.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HitungKasEntity

/** Opening cash and deposits per cashier per day (table hitung_kas). */
class HitungKasDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("hitung_kas", HitungKasEntity.serializer())

    fun upsert(entity: HitungKasEntity): Long = upsertOne(table, entity)

    /**
     * tanggal is matched exactly as text, so it must be in the stored format. Entries come back in
     * createdAt order.
     */
    fun selectByUserAndTanggal(userId: String, tanggal: String): List<HitungKasEntity> =
        select(table, "WHERE userId = ? AND tanggal = ? ORDER BY createdAt", userId, tanggal)
}
