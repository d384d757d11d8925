/*
 * Looks up device bindings by device ID or terminal ID while skipping soft-deleted rows, and
 * counts rows per hardware ID as well as active bindings.
 */
package snr.keikopos.db.dao

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BoundedDeviceModel

/** Devices bound to terminal IDs (table bounded_device). Deleted rows stay, for the HWID history. */
class BoundedDeviceDao(db: KeikoDatabase) : BaseDao(db) {
    private val table = Table("bounded_device", BoundedDeviceModel.serializer())

    /**
     * Deleted bindings are included in this list.
     */
    fun selectAll(): List<BoundedDeviceModel> = select(table, "ORDER BY terminalId")

    fun selectByDeviceId(deviceId: String): BoundedDeviceModel? =
        selectOne(table, "WHERE deviceId = ? AND isDeleted = 0", deviceId)

    fun selectByTerminalId(terminalId: String): BoundedDeviceModel? =
        selectOne(table, "WHERE terminalId = ? AND isDeleted = 0", terminalId)

    /**
     * Deleted rows are counted too, so every binding a hardware ID has had adds to the total.
     */
    fun countByHardwareId(hardwareId: String): Long =
        queryLong("SELECT COUNT(*) FROM bounded_device WHERE hardwareId = ?", hardwareId)

    /**
     * Only bindings that are both active and not deleted are counted.
     */
    fun countActive(): Long = queryLong("SELECT COUNT(*) FROM bounded_device WHERE isActive = 1 AND isDeleted = 0")

    fun upsert(entity: BoundedDeviceModel): Long = upsertOne(table, entity)
}
