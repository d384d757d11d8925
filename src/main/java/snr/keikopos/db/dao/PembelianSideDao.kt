/*
 * Supporting tables on the purchase side: OCR code mappings per supplier, giro cheques, expedition
 * companies and payments of their debts. Each class writes through upsertOne. Giro rows change
 * through updateStatus and are removed outright, while expedition companies are only flagged as
 * deleted. OCR codes can be looked up together with a supplier or, through selectByOcr, across all
 * suppliers.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.BilyetGiroEntity
import snr.keikopos.db.entities.ExpedisiEntity
import snr.keikopos.db.entities.HutangExpedisiEntity
import snr.keikopos.db.entities.OcrResolverEntity

/** OCR codes learnt per supplier (table ocr_resolver). */
class OcrResolverDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("ocr_resolver", OcrResolverEntity.serializer())

    fun upsert(entity: OcrResolverEntity): Long = upsertOne(table, entity)

    /**
     * Returns null when this supplier has no mapping for the code.
     */
    fun selectByOcrAndSupplier(ocrKode: String, supplier: String): OcrResolverEntity? =
        selectOne(table, "WHERE ocrKode = ? AND supplier = ?", ocrKode, supplier)

    /** The most recent mapping of [ocrKode] for any supplier. */
    fun selectByOcr(ocrKode: String): OcrResolverEntity? =
        selectOne(table, "WHERE ocrKode = ? ORDER BY updatedAt DESC", ocrKode)
}

/** Giro cheques (table bilyet_giro). */
class BilyetGiroDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("bilyet_giro", BilyetGiroEntity.serializer())

    fun upsert(entity: BilyetGiroEntity): Long = upsertOne(table, entity)

    /**
     * Rows sort by jatuhTempo, earliest first, and every status is included.
     */
    fun selectAll(): List<BilyetGiroEntity> = select(table, "ORDER BY jatuhTempo")

    /**
     * Only status and updatedAt change, and the caller supplies the time.
     */
    fun updateStatus(id: String, status: String, updatedAt: Long) =
        exec("UPDATE bilyet_giro SET status = ?, updatedAt = ? WHERE id = ?", status, updatedAt, id)

    /**
     * This is a hard delete, unlike ExpedisiDao.delete.
     */
    fun delete(id: String) = exec("DELETE FROM bilyet_giro WHERE id = ?", id)
}

/** Expedition companies (table expedisi); delete is soft. */
class ExpedisiDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("expedisi", ExpedisiEntity.serializer())

    fun upsert(entity: ExpedisiEntity): Long = upsertOne(table, entity)

    /**
     * Soft-deleted companies are left out of the list.
     */
    fun selectAllList(): List<ExpedisiEntity> = select(table, "WHERE isDeleted = 0 ORDER BY nama")

    /**
     * isDeleted is not checked, so a soft-deleted company is still found by id.
     */
    fun selectById(id: String): ExpedisiEntity? = selectOne(table, "WHERE id = ?", id)

    /**
     * This is a soft delete. The row stays, and only selectAllList stops returning it.
     */
    fun delete(id: String) = exec("UPDATE expedisi SET isDeleted = 1 WHERE id = ?", id)
}

/** Payments of expedition debts (table hutang_expedisi). */
class HutangExpedisiDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("hutang_expedisi", HutangExpedisiEntity.serializer())

    /**
     * It writes through upsertOne, the same call the other classes' upsert methods use.
     */
    fun insert(entity: HutangExpedisiEntity): Long = upsertOne(table, entity)

    fun selectAll(): List<HutangExpedisiEntity> = select(table, "ORDER BY tanggal")

    /**
     * Returns one company's payments, newest first, whereas selectAll lists every company's
     * payments oldest first.
     */
    fun selectByExpedisi(expedisiId: String): List<HutangExpedisiEntity> =
        select(table, "WHERE expedisiId = ? ORDER BY tanggal DESC", expedisiId)
}
