package snr.keikopos.feature.transaksi.resto

/** Hasil hitung pajak resto (lihat [RestoTaxConfig.hitung]). */
data class TaxResult(
    val subtotal: Double = 0.0,
    val pajakDaerah: Double = 0.0,
    val service: Double = 0.0,
    val ppn: Double = 0.0,
    val grandTotal: Double = 0.0
)
