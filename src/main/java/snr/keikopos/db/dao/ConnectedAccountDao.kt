/*
 * Lists and saves the mapping of function codes to accounts, ordered by functionCode.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ConnectedAccountEntity

/** Function-to-account mapping (table connected_account). */
class ConnectedAccountDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("connected_account", ConnectedAccountEntity.serializer())

    fun selectAllList(): List<ConnectedAccountEntity> = select(table, "ORDER BY functionCode")

    fun upsert(entity: ConnectedAccountEntity): Long = upsertOne(table, entity)
}
