/*
 * Maps a report's display name to the filters its dialog shows and to its server route, and
 * supplies URL encoding and a temporary export folder. getFilterConfig matches exact names, so a
 * name that differs in spelling or case falls to the period-only default. buildReportRoute derives
 * the route from the same name by turning it into a slug.
 */
package snr.keikopos.feature.laporan

import java.io.File
import java.net.URLEncoder

/** Which filters the report's filter dialog shows. */
data class FilterConfig(
    val showPeriode: Boolean = true,
    val showJenis: Boolean = false,
    val showLokasi: Boolean = false,
    val showSupplier: Boolean = false,
    val showCustomer: Boolean = false,
    val showBarang: Boolean = false,
    val showSort: Boolean = false,
    val showUser: Boolean = false,
    val showStatus: Boolean = false,
    val showCompare: Boolean = false,
    val showAkun: Boolean = false,
    val showTipeProduksi: Boolean = false,
    val showMutasiFilter: Boolean = false,
    val showTipeCustomer: Boolean = false,
)

/** The filters each report uses; unknown names get the period only. */
fun getFilterConfig(name: String): FilterConfig = when (name) {
    "Daftar Produk" -> FilterConfig(showPeriode = false, showJenis = true, showBarang = true)
    "Sales Sumaries", "Sales Sumaries NoDetail", "Sales Sumaries With Detail",
    "Sales Sumaries BKP/NonBKP", "Sales Sumaries WIth More Detail" ->
        FilterConfig(showCustomer = true, showUser = true, showBarang = true)
    "Group By Barang", "Top Sales", "Sales & Stock" -> FilterConfig(showCustomer = true, showUser = true, showBarang = true, showSort = true)
    "Group By Customer", "Cara Bayar", "Sales Users" -> FilterConfig(showCustomer = true, showUser = true)
    "Penjualan per Tipe Customer" -> FilterConfig(showTipeCustomer = true)
    "Group By Nota" -> FilterConfig(showCustomer = true, showUser = true, showBarang = true)
    "Group By User" -> FilterConfig()
    "By Nota", "By Supplier" -> FilterConfig(showSupplier = true)
    "By Barang" -> FilterConfig(showPeriode = false, showBarang = true)
    "Stock", "Nilai Stock", "Perhitungan Stok", "Stok per Varian" ->
        FilterConfig(showPeriode = false, showJenis = true, showLokasi = true, showBarang = true)
    "Kartu Stock" -> FilterConfig(showLokasi = true, showBarang = true)
    "Mutasi Stock", "Mutasi Stock Detail" -> FilterConfig(showLokasi = true, showBarang = true, showMutasiFilter = true)
    "Daftar Customer", "Daftar Piutang" -> FilterConfig(showPeriode = false, showCustomer = true)
    "Penerimaan Piutang", "Piutang Jatuh Tempo" -> FilterConfig(showCustomer = true)
    "Daftar Supplier", "Daftar Hutang" -> FilterConfig(showPeriode = false, showSupplier = true)
    "Pembayaran Hutang", "Hutang Jatuh Tempo" -> FilterConfig(showSupplier = true)
    "BOM", "SPK", "Biaya Produksi" -> FilterConfig(showTipeProduksi = true)
    "Neraca - Skontro", "Neraca - Staffel", "Neraca - Mutasi", "Laba Rugi HTML", "Perubahan Modal" -> FilterConfig(showCompare = true)
    "Buku Besar HTML" -> FilterConfig(showAkun = true)
    else -> FilterConfig()
}

/** Server route of a report ("laporan/sales-sumaries"), or null for a blank name. */
fun buildReportRoute(name: String): String? {
    // Lowercases the name, turns every run of characters outside a-z and 0-9 into one dash, and
    // strips dashes from the ends. "Sales Sumaries BKP/NonBKP" becomes "sales-sumaries-bkp-nonbkp"
    // and "Sales & Stock" becomes "sales-stock". Letters outside ASCII count as separators, and
    // names that differ only in punctuation or case share one slug.
    val slug = name.trim().lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-')
    // A name made only of spaces or punctuation leaves an empty slug, so null is returned instead
    // of the bare "laporan/" prefix.
    return if (slug.isEmpty()) null else "laporan/$slug"
}

/** URL query encoding. */
fun enc(value: String): String = URLEncoder.encode(value, Charsets.UTF_8)

/** Folder for CSV and Excel report files (made if missing). */
val tempDir: String
    get() = File(System.getProperty("java.io.tmpdir"), "keikopos-laporan").apply { mkdirs() }.path
