package snr.keikopos.feature.produksi

/**
 * Words for the production module in the language of the business type: a kitchen speaks of
 * recipes, a pharmacy of compounding, a workshop of service packages. The same labels name the
 * master card, the transaction menu, the reports and the screen titles, so a menu title and the
 * key of the screen it opens always agree.
 */
data class ProductionLabels(
    val bom: String,
    val rekanan: String,
    val menuProduksi: String,
    val subtitle: String,
    val topBarTitle: String,
    val spk: String,
    val biayaProduksi: String
) {
    companion object {
        fun get(tipeUsaha: String?): ProductionLabels = when (tipeUsaha?.trim()?.uppercase()) {
            "F&B" -> ProductionLabels(
                bom = "Resep",
                rekanan = "rekanan dapur",
                menuProduksi = "Produksi Dapur",
                subtitle = "Olah bahan menjadi menu/bahan setengah jadi.",
                topBarTitle = "Order Produksi Dapur",
                spk = "Order Produksi",
                biayaProduksi = "Biaya Dapur"
            )
            "APOTEK" -> ProductionLabels(
                bom = "Formula Racikan",
                rekanan = "rekanan racik",
                menuProduksi = "Racikan",
                subtitle = "Buat obat racikan dari bahan obat.",
                topBarTitle = "Order Racikan",
                spk = "Order Racikan",
                biayaProduksi = "Biaya Racik"
            )
            "BENGKEL" -> ProductionLabels(
                bom = "Paket Servis",
                rekanan = "bengkel rekanan",
                menuProduksi = "Perakitan",
                subtitle = "Rakit paket servis dari suku cadang.",
                topBarTitle = "Perintah Kerja Perakitan",
                spk = "Perintah Kerja",
                biayaProduksi = "Biaya Jasa"
            )
            else -> ProductionLabels(
                bom = "BOM",
                rekanan = "rekanan produksi",
                menuProduksi = "Produksi",
                subtitle = "SPK produksi: bahan, hasil dan overhead.",
                topBarTitle = "SPK Produksi",
                spk = "SPK",
                biayaProduksi = "Biaya Produksi"
            )
        }
    }
}
