package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.db.entities.PiutangEntity
import snr.keikopos.db.entities.UangMukaSupplierEntity

/** Supplier debt payments (table hutang). */
class HutangDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("hutang", HutangEntity.serializer())

    fun upsert(entity: HutangEntity): Long = upsertOne(table, entity)

    /** Payments that are not deleted, oldest first. */
    fun selectAll(): Flow<List<HutangEntity>> = watch { select(table, "WHERE isDeleted = 0 ORDER BY tanggal") }

    fun selectByNoBeli(noBeli: String): List<HutangEntity> =
        select(table, "WHERE noBeli = ? AND isDeleted = 0 ORDER BY tanggal", noBeli)

    /** Payments to [supplier], newest first. */
    fun selectAllBySupplier(supplier: String): List<HutangEntity> =
        select(table, "WHERE supplier = ? AND isDeleted = 0 ORDER BY tanggal DESC", supplier)
}

/** Customer receivable payments (table piutang). */
class PiutangDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("piutang", PiutangEntity.serializer())

    fun upsert(entity: PiutangEntity): Long = upsertOne(table, entity)

    /** Payments that are not deleted, oldest first. */
    fun selectAll(): Flow<List<PiutangEntity>> = watch { select(table, "WHERE isDeleted = 0 ORDER BY tanggal") }

    fun selectByNoJual(noJual: String): List<PiutangEntity> =
        select(table, "WHERE noJual = ? AND isDeleted = 0 ORDER BY tanggal", noJual)

    /** Payments from [customer], newest first. */
    fun selectAllByCustomer(customer: String): List<PiutangEntity> =
        select(table, "WHERE customer = ? AND isDeleted = 0 ORDER BY tanggal DESC", customer)
}

/** Supplier down payments (table uang_muka_supplier). */
class UangMukaSupplierDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("uang_muka_supplier", UangMukaSupplierEntity.serializer())

    fun upsert(entity: UangMukaSupplierEntity): Long = upsertOne(table, entity)

    fun selectAll(): List<UangMukaSupplierEntity> = select(table, "WHERE isDeleted = 0 ORDER BY tanggal DESC")

    /** Down payments of a supplier with a balance left, oldest first. */
    fun selectBySupplier(supplier: String): List<UangMukaSupplierEntity> =
        select(table, "WHERE supplier = ? AND isDeleted = 0 AND sisa > 0 ORDER BY tanggal", supplier)

    fun selectById(id: String): UangMukaSupplierEntity? = selectOne(table, "WHERE id = ?", id)

    /** Records what a purchase took from the down payment. */
    fun updatePenggunaan(id: String, sudahDigunakan: Double, sisa: Double, noTrxPembelian: String, isLunas: Boolean, updatedAt: Long) =
        exec("UPDATE uang_muka_supplier SET sudahDigunakan = ?, sisa = ?, noTrxPembelian = ?, isLunas = ?, updatedAt = ? WHERE id = ?",
            sudahDigunakan, sisa, noTrxPembelian, isLunas, updatedAt, id)
}
