/*
 * Builds the customer, receivable, supplier, payable and operating-cost list reports as
 * ListReportData values with a title, a subtitle, column headers, string rows and, for payment and
 * cost reports, a closing total row. Each function blocks on a DAO read, filters and sometimes
 * date-sorts the records in memory, then maps every record to strings, formatting numbers with the
 * caller's fmt. An empty selected code disables the customer or supplier filter. Date bounds are
 * compared as strings, so dari and sampai must use the same format as the stored tanggal for
 * ranges to hold.
 */
package snr.keikopos.feature.laporan.master

import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BeliDao
import snr.keikopos.db.dao.JualDao
import snr.keikopos.feature.laporan.generator.ListReportData

fun generateDaftarCustomer(selectedCustomer: String, fmt: (Double) -> String): ListReportData {
    // runBlocking holds the calling thread until the DAO returns, so these reports should not be
    // built on a thread that must stay responsive.
    val list = runBlocking { DatabaseHelper.database.customerDao().selectAllList() }
        .filter { selectedCustomer.isEmpty() || it.kode == selectedCustomer }
    val headers = listOf("Kode","Nama","Alamat", "Point")
    // Null alamat prints blank and null point prints as fmt(0.0), so every row keeps four cells.
    val rows = list.map { listOf(it.kode, it.nama, it.alamat ?: "", fmt(it.point ?: 0.0)) }
    return ListReportData("DAFTAR CUSTOMER", "", headers, rows)
}

fun generateDaftarPiutang(selectedCustomer: String, fmt: (Double) -> String): ListReportData {
    // Null and zero balances are dropped but negative ones are kept, so a saldo of -5000 still
    // appears.
    val cust = runBlocking { DatabaseHelper.database.customerDao().selectAllList() }
        .filter { (it.saldo ?: 0.0) != 0.0 }
        .filter { selectedCustomer.isEmpty() || it.kode == selectedCustomer }
    val headers = listOf("Kode","Nama","Alamat", "Saldo")
    val rows = cust.map { listOf(it.kode, it.nama, it.alamat ?: "", fmt(it.saldo ?: 0.0)) }
    return ListReportData("DAFTAR PIUTANG", "", headers, rows)
}

fun generatePenerimaanPiutang(dari: String, sampai: String, selectedCustomer: String, fmt: (Double) -> String): ListReportData {
    // first() takes the flow's first emission as a one-off snapshot instead of collecting further
    // updates.
    val all = runBlocking { DatabaseHelper.database.piutangDao().selectAll().first() }
    // Entries without a date are excluded from the period
    val filtered = all.filter {
        // Both bounds are inclusive, so an entry dated exactly sampai is listed; the !! calls rely
        // on the null check to their left.
        it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai
    }.filter { selectedCustomer.isEmpty() || it.customer == selectedCustomer }
    .sortedBy { it.tanggal }
    // Only rows that passed every filter are summed, and a null bayar adds zero.
    val total = filtered.sumOf { it.bayar ?: 0.0 }
    val totalStr = fmt(total)

    val subtitle = "Periode: $dari s/d $sampai"
    val headers = listOf("Tanggal", "No.Trx", "Customer", "Bayar")
    val rows = filtered.map {
        listOf(it.tanggal ?: "", it.noTrx, it.namaCustomer ?: "", fmt(it.bayar ?: 0.0))
    }
    // The total row has four cells to line up with the four headers, with the sum under Bayar.
    return ListReportData("PENERIMAAN PIUTANG", subtitle, headers, rows, listOf("TOTAL", "", "", totalStr))
}

fun generatePiutangJatuhTempo(dari: String, sampai: String, selectedCustomer: String, jualDao: JualDao, fmt: (Double) -> String): ListReportData {
    // Here the DAO applies the period itself; only heads with sisa above zero remain, so fully
    // paid or overpaid sales are left out.
    val all = runBlocking { jualDao.selectHeadsByPeriod(dari, sampai) }
        .filter { (it.sisa ?: 0.0) > 0.0 }
        .filter { selectedCustomer.isEmpty() || it.customer == selectedCustomer }
        .sortedBy { it.tanggal }

    val subtitle = "Periode: $dari s/d $sampai"
    val headers = listOf("Tanggal", "No.Trx", "Customer", "J.Tempo", "Total", "Sisa")
    val rows = all.map {
        listOf(it.tanggal ?: "", it.noTrx, it.namaCustomer ?: "", it.jTempo ?: "",
            fmt(it.total), fmt(it.sisa ?: 0.0))
    }
    // No total row is passed for this report.
    return ListReportData("PIUTANG JATUH TEMPO", subtitle, headers, rows)
}

fun generateDaftarSupplier(selectedSupplier: String): ListReportData {
    val supp = runBlocking { DatabaseHelper.database.supplierDao().selectAllList() }
        .filter { selectedSupplier.isEmpty() || it.kode == selectedSupplier }
    val headers = listOf("Kode","Nama","Alamat", "Telepon")
    val rows = supp.map { listOf(it.kode, it.nama ?: "", it.alamat ?: "", it.telepon ?: "") }
    return ListReportData("DAFTAR SUPPLIER", "", headers, rows)
}

fun generateDaftarHutang(selectedSupplier: String, fmt: (Double) -> String): ListReportData {
    // Same balance rule as the receivable list: null or zero saldo is skipped, nonzero of either
    // sign is shown.
    val supp = runBlocking { DatabaseHelper.database.supplierDao().selectAllList() }
        .filter { (it.saldo ?: 0.0) != 0.0 }
        .filter { selectedSupplier.isEmpty() || it.kode == selectedSupplier }
    val headers = listOf("Kode","Nama","Alamat", "Telepon", "Saldo")
    val rows = supp.map { listOf(it.kode, it.nama ?: "", it.alamat ?: "", it.telepon ?: "", fmt(it.saldo ?: 0.0)) }
    return ListReportData("DAFTAR HUTANG", "", headers, rows)
}

fun generatePembayaranHutang(dari: String, sampai: String, selectedSupplier: String, fmt: (Double) -> String): ListReportData {
    // Same single-snapshot read and inclusive, null-excluding period filter as the receivable
    // payments.
    val all = runBlocking { DatabaseHelper.database.hutangDao().selectAll().first() }
    val filtered = all.filter {
        it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai
    }.filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
    .sortedBy { it.tanggal }
    val total = filtered.sumOf { it.bayar ?: 0.0 }
    val totalStr = fmt(total)

    val subtitle = "Periode: $dari s/d $sampai"
    val headers = listOf("Tanggal", "No.Trx", "Supplier", "Bayar")
    val rows = filtered.map {
        listOf(it.tanggal ?: "", it.noTrx, it.namaSupplier ?: "", fmt(it.bayar ?: 0.0))
    }
    return ListReportData("PEMBAYARAN HUTANG", subtitle, headers, rows, listOf("TOTAL", "", "", totalStr))
}

fun generateHutangJatuhTempo(dari: String, sampai: String, selectedSupplier: String, beliDao: BeliDao, fmt: (Double) -> String): ListReportData {
    // All purchase heads are loaded and the period is checked in memory, so heads with a null
    // tanggal never appear.
    val all = runBlocking { beliDao.selectAllHeadList() }
        .filter { (it.sisa ?: 0.0) > 0.0 }
        .filter { it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai }
        .filter { selectedSupplier.isEmpty() || it.supplier == selectedSupplier }
        .sortedBy { it.tanggal }

    val subtitle = "Periode: $dari s/d $sampai"
    val headers = listOf("Tanggal", "No.Trx", "Supplier", "J.Tempo", "Total", "Sisa")
    val rows = all.map {
        listOf(it.tanggal ?: "", it.noTrx, it.namaSupplier ?: "", it.jTempo ?: "",
            fmt(it.total ?: 0.0), fmt(it.sisa ?: 0.0))
    }
    return ListReportData("HUTANG JATUH TEMPO", subtitle, headers, rows)
}

fun generateBiayaOperasional(dari: String, sampai: String, fmt: (Double) -> String): ListReportData {
    val all = runBlocking { DatabaseHelper.database.biayaOperasionalDao().selectAll().first() }
    // No supplier or customer filter applies to costs; only the period narrows the list.
    val filtered = all.filter {
        it.tanggal != null && it.tanggal!! >= dari && it.tanggal!! <= sampai
    }.sortedBy { it.tanggal }
    val total = filtered.sumOf { it.jumlah ?: 0.0 }
    val totalStr = fmt(total)

    val subtitle = "Periode: $dari s/d $sampai"
    val headers = listOf("Tanggal", "No.Trx", "Biaya", "Keterangan", "Total")
    val rows = filtered.map {
        listOf(it.tanggal ?: "", it.noTrx, it.namaBiaya ?: "", it.keterangan ?: "", fmt(it.jumlah ?: 0.0))
    }
    // Five cells match the five headers, placing the summed jumlah under Total.
    return ListReportData("BIAYA OPERASIONAL", subtitle, headers, rows, listOf("TOTAL", "", "", "", totalStr))
}
