package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.BoundedDeviceModel

/** Devices bound to terminal IDs; a delete is an upsert with isDeleted. */
class BoundedDeviceRepository(private val db: KeikoDatabase) {
    private val dao get() = db.boundedDeviceDao()

    fun getByDeviceId(deviceId: String): BoundedDeviceModel? = dao.selectByDeviceId(deviceId)

    fun getByTerminalId(terminalId: String): BoundedDeviceModel? = dao.selectByTerminalId(terminalId)

    /** True when any binding (also a deleted one) ever carried this hardware ID. */
    fun wasHardwareIdEverRegistered(hardwareId: String): Boolean =
        hardwareId.isNotBlank() && dao.countByHardwareId(hardwareId) > 0

    fun getActiveCount(): Int = dao.countActive().toInt()

    /** Saves the binding; updatedAt is set to now. */
    fun upsert(device: BoundedDeviceModel) {
        dao.upsert(device.copy(updatedAt = System.currentTimeMillis()))
    }

    fun getAll(): List<BoundedDeviceModel> = dao.selectAll()
}
