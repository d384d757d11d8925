package snr.keikopos.data

/** Display names of the stored tipe produk codes; unknown codes are shown as they are. */
object TipeProdukLabels {
    val map: Map<String, String> = mapOf(
        "BAHAN_BAKU" to "Bahan Baku",
        "BARANG_JADI" to "Barang Jadi"
    )
}
