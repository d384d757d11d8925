/*
 * Builds a sales summary for the period held in dari and sampai, writes it in the chosen format,
 * and then either opens the file or passes it to an in-app viewer. The single suspend function
 * loads transaction heads and details from the jual DAO and narrows them with the customer, user
 * and item filters held in the passed MutableStates. It folds them into totals and a
 * SalesSummaryData, then branches on type to a SalesSummaryGenerator method. The caller sees
 * results only as files and through reportUrl and showViewer; any exception is logged and
 * swallowed.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.laporan.generator.defaultReportDir
import snr.keikopos.feature.laporan.penjualan.SalesDetailItem
import snr.keikopos.feature.laporan.penjualan.SalesSummaryData
import snr.keikopos.feature.laporan.penjualan.SalesSummaryGenerator
import snr.keikopos.feature.laporan.penjualan.SalesSummaryLevel
import snr.keikopos.feature.laporan.tempDir
import snr.keikopos.services.FileDownloader
import snr.keikopos.util.logToFile

/**
 * An empty string in any filter state means that filter is off; dari and sampai are passed
 * unchanged to both DAO queries.
 */
suspend fun generateSalesReport(
    salesReportLevel: SalesSummaryLevel,
    type: String,
    fileName: String,
    fileDownloader: FileDownloader,
    dari: MutableState<String>,
    sampai: MutableState<String>,
    selectedCustomer: MutableState<String>,
    selectedUserId: MutableState<String>,
    selectedBarang: MutableState<String>,
    selectedReport: MutableState<String>,
    reportUrl: MutableState<String>,
    showViewer: MutableState<Boolean>
) {
    try {
        val dao = DatabaseHelper.database.jualDao()
        val heads = dao.selectHeadsByPeriod(dari.value, sampai.value)
        val details = dao.selectDetailsByPeriod(dari.value, sampai.value)

        // A head passes when every non-empty filter equals its field; a null userId is compared as
        // an empty string, so it never matches an active user filter.
        val filteredHeads = heads.filter {
            (selectedCustomer.value.isEmpty() || it.customer == selectedCustomer.value) &&
            (selectedUserId.value.isEmpty() || (it.userId ?: "") == selectedUserId.value)
        }
        // Set of surviving transaction numbers, used to tie details to the heads that passed the
        // filters.
        val validNoTrx = filteredHeads.map { it.noTrx }.toSet()

        // Details are restricted to the filtered transactions only when a customer or user filter is active
        val filteredDetails = details.filter {
            (selectedBarang.value.isEmpty() || it.kodeBarang == selectedBarang.value) &&
            ((selectedCustomer.value.isEmpty() && selectedUserId.value.isEmpty()) ||
             validNoTrx.contains(it.noTrx))
        }

        // Sales, discount, charge, cash and non-cash totals come from heads, so they ignore the
        // item filter, while hpp comes from details and honours it.
        val totalTrx = filteredHeads.size
        val total = filteredHeads.sumOf { it.total }
        val disc = filteredHeads.sumOf { it.discAkhir ?: 0.0 }
        val charge = filteredHeads.sumOf { it.charge ?: 0.0 }
        // For example, total 100000, discount 5000 and charge 2000 give netSales 97000.
        val netSales = total - disc + charge
        val hpp = filteredDetails.sumOf { it.subHpp ?: 0.0 }

        // This compares enum order, so every level declared at or after WITH_DETAIL gets item
        // rows; null detail fields default to empty or zero, except qty, which defaults to 1.0.
        val detailItems = if (salesReportLevel >= SalesSummaryLevel.WITH_DETAIL) {
            // Rows are gathered head by head and then sorted by the tanggal string; the sort is
            // stable, so rows with the same date keep head order.
            filteredHeads.flatMap { head ->
                filteredDetails.filter { it.noTrx == head.noTrx }.map { detail ->
                    SalesDetailItem(
                        noTrx = detail.noTrx,
                        tanggal = head.tanggal ?: "",
                        namaBarang = detail.namaBarang ?: "",
                        qty = detail.qty ?: 1.0,
                        satuan = detail.satuan ?: "",
                        harga = detail.harga ?: 0.0,
                        subDiscount = detail.subDiscount ?: 0.0,
                        subTotal = detail.subTotal ?: 0.0,
                        subHpp = detail.subHpp ?: 0.0,
                        margin = (detail.subTotal ?: 0.0) - (detail.subHpp ?: 0.0),
                        isBkp = (detail.bkp ?: 0) == 1,
                        userId = head.userId ?: "",
                        customer = head.namaCustomer ?: ""
                    )
                }
            }.sortedBy { it.tanggal }
        } else emptyList()

        // Only the exact BKP_NON_BKP level sums BKP detail subtotals; otherwise this is 0.0, so
        // nonBkpNetSales equals netSales.
        val bkpSales = if (salesReportLevel == SalesSummaryLevel.BKP_NON_BKP) {
            filteredDetails.filter { (it.bkp ?: 0) == 1 }.sumOf { it.subTotal ?: 0.0 }
        } else 0.0

        val tunai = filteredHeads.sumOf { it.tunai ?: 0.0 }
        val nonTunai = filteredHeads.sumOf { it.nonTunai ?: 0.0 }

        val data = SalesSummaryData(
            startDate = dari.value,
            endDate = sampai.value,
            summaryLevel = salesReportLevel,
            totalTransactions = totalTrx,
            totalSales = total,
            totalDiscount = disc,
            totalCharge = charge,
            netSales = netSales,
            totalTunai = tunai,
            totalNonTunai = nonTunai,
            totalHpp = hpp,
            grossProfit = netSales - hpp,
            avgTransactionValue = if (totalTrx > 0) netSales / totalTrx else 0.0,
            detailItems = detailItems,
            bkpNetSales = bkpSales,
            nonBkpNetSales = netSales - bkpSales,
        )

        // HTML outputs go to defaultReportDir, while CSV and Excel files go to tempDir.
        val outDir = defaultReportDir
        val xlsOutDir = tempDir

        logToFile("LaporanSection", "${selectedReport.value} type=$type mulai generate, data.heads=${filteredHeads.size}, details=${filteredDetails.size}")

        // A type outside these four strings matches no branch, so nothing is written and nothing
        // is logged after the start line.
        when (type) {
            "HTML" -> {
                val path = "$outDir/$fileName.html"
                SalesSummaryGenerator().generateHtml(data, path)
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReport.value} HTML selesai: $path")
            }
            "CSV" -> {
                val path = "$xlsOutDir/$fileName.csv"
                // Unlike the HTML and Excel branches, the CSV file is written but not opened.
                SalesSummaryGenerator().generateCsv(data, path)
                logToFile("LaporanSection", "${selectedReport.value} CSV selesai: $path")
            }
            "EXCEL" -> {
                val path = "$xlsOutDir/$fileName.xlsx"
                SalesSummaryGenerator().generateXlsx(data, path)
                fileDownloader.openLocalFile(path)
                logToFile("LaporanSection", "${selectedReport.value} EXCEL selesai: $path")
            }
            "TAMPILKAN" -> {
                val path = "$outDir/$fileName.html"
                SalesSummaryGenerator().generateHtml(data, path)
                // The path is set before the viewer flag, so the viewer already has the file path
                // when it is shown.
                reportUrl.value = path
                showViewer.value = true
                logToFile("LaporanSection", "${selectedReport.value} TAMPILKAN selesai: $path")
            }
        }
    } catch (e: Exception) {
        // Failures from the DAO, a generator or file opening all end here; the caller gets no
        // signal beyond the log and the stack trace.
        logToFile("LaporanSection", "Gagal generate ${selectedReport.value}: ${e.message}")
        e.printStackTrace()
    }
}
