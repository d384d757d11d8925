/*
 * Covers three small tables on the sales side: a void log, a log of price and discount overrides,
 * and autosaved drafts addressed by jenis and user. The logs are written with upsertOne and read
 * back in full, newest first. Drafts are read and removed by their two-column key.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.DiskonOverrideEntity
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.TempTransaksiEntity

/** Void log (table jual_void). */
class JualVoidDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * No key column is named, unlike the override and draft tables below.
     */
    private val table = Table("jual_void", JualVoidEntity.serializer())

    fun upsert(entity: JualVoidEntity): Long = upsertOne(table, entity)

    fun selectAll(): List<JualVoidEntity> = select(table, "ORDER BY createdAt DESC")
}

/** Price and discount overrides (table diskon_override). */
class DiskonOverrideDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * overrideId is named as the key column.
     */
    private val table = Table("diskon_override", DiskonOverrideEntity.serializer(), key = listOf("overrideId"))

    fun upsert(entity: DiskonOverrideEntity): Long = upsertOne(table, entity)

    /**
     * Overrides come back newest first by waktu.
     */
    fun selectAll(): List<DiskonOverrideEntity> = select(table, "ORDER BY waktu DESC")
}

/** Autosaved drafts (table temp_transaksi), one per jenis and user. */
class TempTransaksiDao(db: KeikoDatabase) : BaseDao(db) {
    /**
     * The key is the pair jenis and userId, which is the same pair selectSnapshot and delete use.
     */
    private val table = Table("temp_transaksi", TempTransaksiEntity.serializer(), key = listOf("jenis", "userId"))

    fun upsert(entity: TempTransaksiEntity): Long = upsertOne(table, entity)

    /**
     * Returns null when the user has no draft for that jenis.
     */
    fun selectSnapshot(jenis: String, userId: String): TempTransaksiEntity? =
        selectOne(table, "WHERE jenis = ? AND userId = ?", jenis, userId)

    /**
     * After this call, selectSnapshot for the same pair returns null.
     */
    fun delete(jenis: String, userId: String) = exec("DELETE FROM temp_transaksi WHERE jenis = ? AND userId = ?", jenis, userId)
}
