/*
 * Provides the shared lookups for generating a batch of journal entries. It maps connected-account
 * function codes to account codes, resolves product types through a per-instance cache, looks up
 * account names, and issues journal transaction numbers.
 */
package snr.keikopos.feature.akuntansi.jurnal

import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.CoARepository
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

/**
 * Context untuk batch generation
 */
internal class BatchContext(
    val connectedAccounts: List<ConnectedAccountEntity>,
    val jurnalRepository: JurnalRepository,
    val coARepository: CoARepository,
    val barangRepo:      BarangRepository,
    val jualRepo:        JualRepository,
    val currentDayStr: String,
    val existingSourceIds: Set<String>
) {
    /**
     * Kotlin's getOrPut treats a stored null as absent, so only non-null product types are reused
     * and missing or failed lookups run again.
     */
    private val tipeProdukCache = mutableMapOf<String, String?>()

    suspend fun getTipeProduk(kodeBarang: String): String? {
        return tipeProdukCache.getOrPut(kodeBarang) {
            try { barangRepo.getBarangByKode(kodeBarang)?.tipeProduk }
            catch (e: Exception) { null }
        }
    }

    /**
     * Each branch falls back from a type-specific code to PERSEDIAAN, then to the fixed code
     * 1111031001. For example, BAHAN_BAKU with no mapping returns the PERSEDIAAN code.
     */
    fun persediaanAkunFor(tipeProduk: String?): String = when (tipeProduk) {
        "BAHAN_BAKU"  -> findKode("STOCK_BAHAN_BAKU").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        "BARANG_JADI" -> findKode("STOCK_BARANG_JADI").ifBlank { findKode("PERSEDIAAN").ifBlank { "1111031001" } }
        else          -> findKode("PERSEDIAAN").ifBlank { "1111031001" }
    }

    /**
     * Find akun kode dari function code
     */
    fun findKode(functionCode: String): String {
        val coaId = connectedAccounts
            .find { it.functionCode == functionCode }
            ?.kodeAkun

        // An unmatched function code gives an empty string, which the ifBlank fallbacks rely on.
        return coaId?: ""
    }

    /**
     * Get nama akun dari kode
     */
    suspend fun getNama(kode: String): String {
        // A missing account or a thrown error yields the code itself as the name.
        return try {
            val result = coARepository.getAkunById(kode)
            result?.nama ?: kode
        } catch (e: Exception) {
            kode
        }
    }

    /**
     * Create unique ID
     */
    suspend fun createId(): String {
        return IdGenerator.generateTrxNo(TransactionType.JURNAL)
    }
}
