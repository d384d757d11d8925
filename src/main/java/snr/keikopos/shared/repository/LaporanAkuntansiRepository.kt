package snr.keikopos.shared.repository

import java.time.Instant
import java.time.ZoneId
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.NeracaItemModel

/**
 * Accounting reports from the journals. The category of an account comes from the first digit of
 * its code: 1 AKTIVA, 2 KEWAJIBAN and 3 MODAL (both shown under PASSIVA), 4 and up the profit and
 * loss accounts.
 */
class LaporanAkuntansiRepository(private val db: KeikoDatabase) {

    /**
     * Balance sheet as of the end of the day of [tanggalMillis]: every AKTIVA and PASSIVA account
     * with a balance, plus the current profit ("Laba Tahun Berjalan") under PASSIVA.
     */
    fun getNeraca(tanggalMillis: Long): List<NeracaItemModel> {
        val date = Instant.ofEpochMilli(tanggalMillis).atZone(ZoneId.systemDefault()).toLocalDate()
        val sums = db.jurnalDao().sumByAkunUntil("$date 23:59:59")
        val names = namaAkun()
        val rows = mutableListOf<NeracaItemModel>()
        var laba = 0.0
        for ((kode, debet, kredit) in sums) {
            when (kategoriAkun(kode)) {
                KATEGORI_AKTIVA -> rows += NeracaItemModel(kode, names[kode] ?: kode, KATEGORI_AKTIVA, debet - kredit)
                KATEGORI_KEWAJIBAN, KATEGORI_MODAL ->
                    rows += NeracaItemModel(kode, names[kode] ?: kode, KATEGORI_PASSIVA, kredit - debet)
                else -> laba += kredit - debet
            }
        }
        if (laba != 0.0) rows += NeracaItemModel("", "Laba Tahun Berjalan", KATEGORI_PASSIVA, laba)
        return rows.filter { it.saldo != 0.0 }.sortedWith(compareBy({ it.namaCategory }, { it.kodeAkun }))
    }

    /** Last name used for each account in the journal lines. */
    private fun namaAkun(): Map<String, String> =
        db.jurnalDao().selectAllDetails().filter { it.namaAkun.isNotBlank() }.associate { it.kodeAkun to it.namaAkun }

    companion object {
        const val KATEGORI_AKTIVA = "AKTIVA"
        const val KATEGORI_PASSIVA = "PASSIVA"
        const val KATEGORI_KEWAJIBAN = "KEWAJIBAN"
        const val KATEGORI_MODAL = "MODAL"
        const val KATEGORI_LABA_RUGI = "LABA_RUGI"

        fun kategoriAkun(kodeAkun: String): String = when (kodeAkun.trim().firstOrNull()) {
            '1' -> KATEGORI_AKTIVA
            '2' -> KATEGORI_KEWAJIBAN
            '3' -> KATEGORI_MODAL
            else -> KATEGORI_LABA_RUGI
        }
    }
}
