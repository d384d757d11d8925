/*
 * Stores PPOB price lists and local histories of prepaid and postpaid transactions. Each price
 * list has a bulk deleteAll and upsertAll and is read back sorted. The postpaid list is exposed as
 * a Flow, and its type filters run in Kotlin on the rows read, not in SQL. Both histories are
 * written one record at a time and listed newest first by tgl.
 */
package snr.keikopos.db.dao

import kotlinx.coroutines.flow.Flow
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.MopulPostpaidEntity
import snr.keikopos.db.entities.MopulPrepaidEntity
import snr.keikopos.db.entities.MopulPricelistPostpaidEntity

/** Prepaid PPOB price list (table mopul_pricelist). */
class MoPulPriceListDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * kode is named as the key column.
     */
    private val table = Table("mopul_pricelist", MoPulPriceListEntity.serializer(), key = listOf("kode"))

    /**
     * Rows sort by type, then operator, then price, so within an operator the cheapest item comes
     * first.
     */
    fun selectAllList(): List<MoPulPriceListEntity> = select(table, "ORDER BY tipe, operator, harga")
    fun upsertAll(list: List<MoPulPriceListEntity>): Long = upsertAll(table, list)
    fun deleteAll() = exec("DELETE FROM mopul_pricelist")
}

/** Postpaid PPOB price list (table mopul_pricelist_postpaid). Types are compared in lower case. */
class MopulPricelistPostpaidDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("mopul_pricelist_postpaid", MopulPricelistPostpaidEntity.serializer())

    /**
     * Returns the whole table ordered by nama, with no type filter.
     */
    fun selectAll(): Flow<List<MopulPricelistPostpaidEntity>> = watch { select(table, "ORDER BY nama") }

    fun selectAllIncludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> = watch {
        // Requested types are lower-cased, trimmed and put into a set, so " Tv " and "tv" count
        // once.
        val wanted = types.map { it.lowercase().trim() }.toSet()
        // Each row's type is normalised the same way, so a stored "TV " matches a requested " Tv
        // ". A null type counts as an empty string and passes only if an empty string was
        // requested.
        select(table, "ORDER BY nama").filter { (it.type ?: "").lowercase().trim() in wanted }
    }

    fun selectAllExcludingTypes(types: List<String>): Flow<List<MopulPricelistPostpaidEntity>> = watch {
        // The excluded types are normalised exactly as in selectAllIncludingTypes.
        val unwanted = types.map { it.lowercase().trim() }.toSet()
        // Rows whose type is null are kept unless an empty string is among the excluded types,
        // because null is compared as "".
        select(table, "ORDER BY nama").filter { (it.type ?: "").lowercase().trim() !in unwanted }
    }

    fun upsertAll(list: List<MopulPricelistPostpaidEntity>): Long = upsertAll(table, list)
    fun deleteAll() = exec("DELETE FROM mopul_pricelist_postpaid")
}

/** Local history of prepaid purchases (table mopul_prepaid). */
class MopulPrepaidDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * refId is named as the key column of the prepaid history.
     */
    private val table = Table("mopul_prepaid", MopulPrepaidEntity.serializer(), key = listOf("refId"))

    fun upsert(entity: MopulPrepaidEntity): Long = upsertOne(table, entity)
    fun selectAll(): List<MopulPrepaidEntity> = select(table, "ORDER BY tgl DESC")
}

/** Local history of postpaid bills (table mopul_postpaid). */
class MopulPostpaidDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("mopul_postpaid", MopulPostpaidEntity.serializer())

    fun upsert(entity: MopulPostpaidEntity): Long = upsertOne(table, entity)
    fun selectAll(): List<MopulPostpaidEntity> = select(table, "ORDER BY tgl DESC")
}
