/*
 * Lists, finds, saves and hard-deletes customers. Lookups go by kode, while deletion goes by id.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.CustomerModel

/** Customers (table customer). */
class CustomerDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("customer", CustomerModel.serializer())

    fun selectAllList(): List<CustomerModel> = select(table, "ORDER BY kode")

    fun selectByKode(kode: String): CustomerModel? = selectOne(table, "WHERE kode = ?", kode)

    fun upsert(entity: CustomerModel): Long = upsertOne(table, entity)

    /**
     * This removes the row. Nothing here deletes by kode.
     */
    fun deleteById(id: String) {
        exec("DELETE FROM customer WHERE id = ?", id)
    }
}
