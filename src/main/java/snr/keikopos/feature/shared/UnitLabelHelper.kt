package snr.keikopos.feature.shared

import snr.keikopos.data.SessionManager

/**
 * Name of one tracked item unit (BarangUnitEntity) in the words of the business type: serial
 * numbered goods for electronics and workshops, plain units elsewhere.
 */
object UnitLabelHelper {
    fun getUnitLabel(
        tipeUsaha: String = SessionManager.getInstance().currentPerusahaan?.tipeUsaha ?: ""
    ): String = when (tipeUsaha.uppercase()) {
        "ELEKTRONIK", "BENGKEL" -> "Serial"
        else -> "Unit"
    }
}
