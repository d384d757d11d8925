/*
 * Reads the customer price types that are active and not deleted, and saves them.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.CustomerTypeEntity

/** Customer price types (table customer_type). */
class CustomerTypeDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("customer_type", CustomerTypeEntity.serializer())

    /**
     * A row needs both active = 1 and isDeleted = 0. Rows sort by sortOrder, and nama breaks ties.
     */
    fun selectAllActive(): List<CustomerTypeEntity> =
        select(table, "WHERE active = 1 AND isDeleted = 0 ORDER BY sortOrder, nama")

    /**
     * A deleted type with the same nama is not returned.
     */
    fun selectByNama(nama: String): CustomerTypeEntity? =
        selectOne(table, "WHERE nama = ? AND isDeleted = 0", nama)

    fun upsert(entity: CustomerTypeEntity): Long = upsertOne(table, entity)
}
