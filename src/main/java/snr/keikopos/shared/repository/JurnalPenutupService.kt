package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import kotlin.math.abs

/**
 * Year-end closing journal: brings every profit and loss account of the year to zero and moves the
 * net result to the retained earnings account (connected account LABA_DITAHAN).
 */
class JurnalPenutupService(private val db: KeikoDatabase) {

    /** Makes (or remakes) the closing journal of [tahun], dated 31 December; returns its number. */
    fun generate(tahun: Int): String {
        val kodeLabaDitahan = db.connectedAccountDao().selectAllList()
            .firstOrNull { it.functionCode == FUNCTION_LABA_DITAHAN }?.kodeAkun?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException("Akun Laba Ditahan belum diatur di Connected Account ($FUNCTION_LABA_DITAHAN)")
        val jurnalDao = db.jurnalDao()
        return db.transaction {
            // An earlier closing journal of the same year is replaced.
            jurnalDao.selectHeadsByRef(REF_SUMBER, tahun.toString()).forEach {
                jurnalDao.deleteDetailsByHeadId(it.id)
                jurnalDao.deleteHead(it.id)
            }
            val saldo = jurnalDao.sumByAkunBetween("$tahun-01-01 00:00:00", "$tahun-12-31 23:59:59")
                .filter { LaporanAkuntansiRepository.kategoriAkun(it.first) == LaporanAkuntansiRepository.KATEGORI_LABA_RUGI }
                .map { (kode, debet, kredit) -> kode to (debet - kredit) }
                .filter { abs(it.second) >= 0.005 }
            if (saldo.isEmpty()) throw IllegalStateException("Tidak ada saldo pendapatan atau biaya di tahun $tahun")

            val noTrx = IdGenerator.generateTrxNo(TransactionType.JURNAL)
            val names = db.akunDao().selectAllList().associate { it.kodeAkun to it.nama }
            val lines = saldo.mapIndexed { i, (kode, s) ->
                JurnalDetailEntity(
                    id = "$noTrx-${i + 1}", headId = noTrx, urutan = i + 1, kodeAkun = kode, namaAkun = names[kode] ?: kode,
                    debet = if (s < 0) -s else 0.0, kredit = if (s > 0) s else 0.0, keterangan = "Penutupan $tahun",
                )
            }.toMutableList()
            // A profit (credit balance overall) goes to the credit of retained earnings.
            val laba = -saldo.sumOf { it.second }
            lines += JurnalDetailEntity(
                id = "$noTrx-${lines.size + 1}", headId = noTrx, urutan = lines.size + 1, kodeAkun = kodeLabaDitahan,
                namaAkun = names[kodeLabaDitahan] ?: "Laba Ditahan",
                debet = if (laba < 0) -laba else 0.0, kredit = if (laba > 0) laba else 0.0, keterangan = "Laba Ditahan $tahun",
            )
            val head = JurnalHeadEntity(
                id = noTrx, noTrx = noTrx, tgl = "$tahun-12-31 23:59:59", kdKet = REF_SUMBER,
                totalNominal = lines.sumOf { it.debet }, keterangan = "Jurnal Penutup Tahun $tahun",
                refSumber = REF_SUMBER, refId = tahun.toString(), isAuto = 1, isLunas = 1, userId = "",
            )
            jurnalDao.upsertHead(head)
            jurnalDao.upsertDetails(lines)
            noTrx
        }
    }

    companion object {
        const val FUNCTION_LABA_DITAHAN = "LABA_DITAHAN"
        const val REF_SUMBER = "Penutup"
    }
}
