package snr.keikopos.feature.transaksi.resto

/**
 * Konfigurasi pajak default untuk resto.
 *
 * Urutan kalkulasi:
 *  1. Pajak Daerah Makanan  (default 10%)
 *  2. Tax Service Charge    (default  5%)
 *  3. PPN                   (default  0%)
 */
data class RestoTaxConfig(
    /** 1. Pajak Daerah Makanan (%) */
    val pajakDaerahPersen: Double = 10.0,
    /** 2. Tax Service Charge (%) */
    val servicePersen: Double = 5.0,
    /** Include service charge dalam dasar hitung PPN? */
    val includeServiceDiTax: Boolean = true,
    /** 3. PPN (%) */
    val ppnPersen: Double = 0.0
) {
    /**
     * Each charge is truncated to whole units before it is summed. For example, subtotal 12345
     * gives pajakDaerah 1234 and service 617, so the total is 14196.
     */
    fun hitung(subtotal: Double): TaxResult {
        val pajakDaerah    = (subtotal * pajakDaerahPersen / 100.0).toLong().toDouble()
        val service        = (subtotal * servicePersen / 100.0).toLong().toDouble()
        // PPN is applied to the subtotal plus service when includeServiceDiTax is set, and never
        // to pajakDaerah.
        val baseForPPN     = if (includeServiceDiTax) subtotal + service else subtotal
        val ppn            = (baseForPPN * ppnPersen / 100.0).toLong().toDouble()
        return TaxResult(
            subtotal           = subtotal,
            pajakDaerah        = pajakDaerah,
            service            = service,
            ppn                = ppn,
            grandTotal         = subtotal + pajakDaerah + service + ppn
        )
    }
}
