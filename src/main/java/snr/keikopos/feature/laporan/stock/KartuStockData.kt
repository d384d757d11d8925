/*
 * Builds a stock card for one item over a date range. buildKartuStockData queries eight movement
 * sources with the same item, period and location filter, and derives the opening stock backwards
 * from the current stock. It then collects one row per movement and sorts the rows by date.
 * kartuStockToListReportData takes that result and turns it into a table whose last column is a
 * running balance starting from the opening stock.
 */
package snr.keikopos.feature.laporan.stock

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.feature.laporan.generator.ListReportData
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.feature.laporan.html_builder.StockCardRow
import snr.keikopos.feature.produksi.ProductionLabels

// ── Data class untuk Kartu Stock ──────────────────────────────────────────────────────────────

data class KartuStockData(
    val rows    : List<StockCardRow>,
    val stokAwal: Double,
)

/**
 * Suspends for the DAO queries and for one variant lookup per row; the returned rows carry only
 * movement amounts, not balances.
 */
suspend fun buildKartuStockData(
    kodeBarang: String,
    stokSekarang: Double,
    dari: String,
    sampai: String,
    lokasiFilter: String?,
    labels: ProductionLabels
): KartuStockData {
    val db = DatabaseHelper.database
    val varianDao = db.barangVarianDao()

    val beliDetails = db.beliDao().selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val jualDetails = db.jualDao().selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val returJualDetails = db.returJualDao().selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val returBeliDetails = db.returBeliDao().selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val transferDetails = db.transferStockDao().selectDetailsByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val opnameDetails = db.stockOpnameDao().selectByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val produksiBahanDetails = db.productionMaterialUseDao().selectByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)
    val produksiHasilDetails = db.productionResultDao().selectByBarangAndPeriode(kodeBarang, dari, sampai, lokasiFilter)

    /**
     * Null quantities count as zero, both in these totals and in the rows built below.
     */
    val totalBeli = beliDetails.sumOf { it.qty ?: 0.0 }
    val totalJual = jualDetails.sumOf { it.qty ?: 0.0 }
    val totalReturJual = returJualDetails.sumOf { it.qty ?: 0.0 }
    val totalReturBeli = returBeliDetails.sumOf { it.qty ?: 0.0 }
    /**
     * With a location filter, a transfer counts as incoming only when its destination matches and
     * as outgoing only when its source matches.
     */
    val totalTransferMasuk = transferDetails.filter { lokasiFilter == null || it.lokasiTujuan == lokasiFilter }.sumOf { it.qty ?: 0.0 }
    val totalTransferKeluar = transferDetails.filter { lokasiFilter == null || it.lokasiAsal == lokasiFilter }.sumOf { it.qty ?: 0.0 }
    val totalProduksiBahan = produksiBahanDetails.sumOf { it.qty }
    val totalProduksiHasil = produksiHasilDetails.sumOf { it.qty }

    val totalMasuk = totalBeli + totalReturJual + totalTransferMasuk + totalProduksiHasil
    val totalKeluar = totalJual + totalReturBeli + totalTransferKeluar + totalProduksiBahan
    /**
     * Opening stock undoes the period's movements from the current stock, e.g. current 50 with 30
     * in and 10 out gives 50 - 30 + 10 = 30.
     */
    val computedAwal = stokSekarang - totalMasuk + totalKeluar

    val rows = mutableListOf<StockCardRow>()

    // Pembelian
    for (item in beliDetails) {
        // A missing date becomes an empty string, which sorts before any real date.
        rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, "Pembelian", item.qty ?: 0.0, 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Penjualan
    for (item in jualDetails) {
        rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, "Penjualan", 0.0, item.qty ?: 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Retur Jual (customer return → stock masuk)
    for (item in returJualDetails) {
        rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, "Retur Jual", item.qty ?: 0.0, 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Retur Beli (supplier return → stock keluar)
    for (item in returBeliDetails) {
        rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, "Retur Beli", 0.0, item.qty ?: 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Transfer
    for (item in transferDetails) {
        // Without a location filter every transfer is shown as Transfer Masuk; with one, any
        // transfer whose destination differs is shown as Transfer Keluar.
        val masukLokasi = lokasiFilter == null || item.lokasiTujuan == lokasiFilter
        val tipe = if (masukLokasi) "Transfer Masuk" else "Transfer Keluar"
        if (masukLokasi) {
            rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, tipe, item.qty ?: 0.0, 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
        } else {
            rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, tipe, 0.0, item.qty ?: 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
        }
    }
    // Opname
    for (item in opnameDetails) {
        // A positive difference goes to the in column and a negative one to the out column as a
        // positive amount, e.g. -3 gives keluar 3; a null or zero difference gives two zeros.
        val masuk = if ((item.selisih ?: 0.0) > 0.0) item.selisih!! else 0.0
        val keluar = if ((item.selisih ?: 0.0) < 0.0) -item.selisih!! else 0.0
        rows.add(StockCardRow(item.tanggal ?: "", item.noTrx, "Opname", masuk, keluar, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Produksi bahan
    for (item in produksiBahanDetails) {
        // Production rows use the work order number in the transaction column and take their type
        // text from the configured production menu label.
        rows.add(StockCardRow(item.tanggal ?: "", item.noSpk, "Bahan ${labels.menuProduksi}", 0.0, item.qty, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }
    // Produksi hasil
    for (item in produksiHasilDetails) {
        rows.add(StockCardRow(item.tanggal ?: "", item.noSpk, "Hasil ${labels.menuProduksi}", item.qty, 0.0, 0.0, resolveVarianLabel(varianDao, item.varianId)))
    }

    // Sort by tanggal ASC for running balance
    if (rows.size > 1) rows.sortBy { it.tanggal }

    return KartuStockData(rows, computedAwal)
}

fun kartuStockToListReportData(
    title: String, subtitle: String, barangKode: String, barangNama: String,
    data: KartuStockData
): ListReportData {
    val subtitleFull = buildString {
        append(subtitle)
        // The item part is added only when a code is present; the opening stock is always
        // appended.
        if (barangKode.isNotBlank()) append(" | Barang: $barangKode - $barangNama")
        append(" | Stok Awal: ${formatReportNumber(data.stokAwal)}")
    }
    // map runs in row order, so each row's Stok is the balance after that row, e.g. opening 30, in
    // 5 gives 35, then out 2 gives 33.
    var running = data.stokAwal
    return ListReportData(title, subtitleFull,
        listOf("Tanggal", "No. Transaksi", "Tipe", "Varian", "Masuk", "Keluar", "Stok"),
        data.rows.map { row ->
            running += row.masuk - row.keluar
            // Zero amounts are left blank so each row shows only its own direction.
            listOf(row.tanggal, row.noTrx, row.tipe, row.varian,
                if (row.masuk != 0.0) formatReportNumber(row.masuk) else "",
                if (row.keluar != 0.0) formatReportNumber(row.keluar) else "",
                formatReportNumber(running))
        }
    )
}

/**
 * Formats a variant as "nilai1 / nilai2", e.g. nilai1 Merah and nilai2 XL give "Merah / XL". A
 * null id, a variant that is not found, or an exception during the lookup all give an empty label.
 */
private suspend fun resolveVarianLabel(varianDao: BarangVarianDao, varianId: String?): String {
    if (varianId == null) return ""
    return try {
        val v = varianDao.selectById(varianId)
        if (v != null) "${v.nilai1 ?: ""}${if (v.nilai2 != null) " / ${v.nilai2}" else ""}" else ""
    } catch (e: Exception) { "" }
}
