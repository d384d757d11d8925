/*
 * For a chosen date range, compares the totals recorded by each transaction source with the debit
 * totals of the journal heads tagged with that source. crossCheck reads every needed table through
 * the DAOs and returns one row per source in a fixed order. CrossCheckScreen keeps the range and
 * runs crossCheck on the IO dispatcher when asked. It then lists each row, coloring the difference
 * by whether it is close to zero.
 */
package snr.keikopos.feature.akuntansi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.successSoft

/** One line of the cross-check: the transactions of a source against its journals. */
data class CrossCheckRow(val sumber: String, val transaksi: Double, val jurnal: Double) {
    /**
     * The difference is positive when transactions exceed journals, e.g. 150000 of transactions
     * against 100000 journaled gives 50000.
     */
    val selisih: Double get() = transaksi - jurnal
}

/**
 * Cross-check of the period: per source (the refSumber of Proses Jurnal), the total of the saved
 * transactions against the debit total of their journals. A difference means transactions not yet
 * journaled, or journals whose source changed.
 */
suspend fun crossCheck(db: KeikoDatabase, dari: String, sampai: String): List<CrossCheckRow> {
    // Adding 23:59:59 to the end date lets the period queries include records timed later on that
    // last day.
    val to = "$sampai 23:59:59"
    // Compares the first ten characters as strings, which orders correctly for yyyy-MM-dd values;
    // a null date is excluded.
    fun inRange(tgl: String?) = tgl != null && tgl.take(10) in dari..sampai
    // Journal heads are filtered in memory, grouped by refSumber and summed by totalNominal. A
    // source with no heads is missing from the map and reads as 0 below.
    val jurnal = db.jurnalDao().selectAllHeads().filter { inRange(it.tgl) }.groupBy { it.refSumber }
        .mapValues { (_, heads) -> heads.sumOf { it.totalNominal } }
    val jual = db.jualDao().selectHeadsByPeriod(dari, to)
    // Cost of goods adds hpp times qty times konversi for each non-deleted line, with nulls read
    // as 0, 0 and 1; e.g. hpp 2000, qty 3, konversi 12 adds 72000.
    val jualHpp = db.jualDao().selectDetailsByPeriod(dari, to).filter { (it.isDeleted ?: 0) == 0 }
        .sumOf { (it.hpp ?: 0.0) * (it.qty ?: 0.0) * (it.konversi ?: 1.0) }
    // linkedMapOf keeps insertion order, so the rows always come out in this order. Each key must
    // equal the refSumber its journals carry, or the Jurnal column shows 0.
    val transaksi = linkedMapOf(
        // A sale's journal debits the amount received plus the cost of goods.
        "Penjualan" to jual.sumOf { it.total } + jualHpp,
        "Pembelian" to db.beliDao().selectRecentHeads("", dari, to, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }.sumOf { it.total ?: 0.0 },
        "Biaya Operasional" to db.biayaOperasionalDao().selectAll().first().filter { inRange(it.tanggal) }.sumOf { it.jumlah ?: 0.0 },
        "Piutang" to db.piutangDao().selectAll().first().filter { inRange(it.tanggal) }.sumOf { it.bayar ?: 0.0 },
        "Hutang" to db.hutangDao().selectAll().first().filter { inRange(it.tanggal) }.sumOf { it.bayar ?: 0.0 },
        "Retur Jual" to db.returJualDao().selectRecentHeads("", dari, to, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }.sumOf { it.nominal ?: 0.0 },
        "Retur Beli" to db.returBeliDao().selectRecentHeads("", dari, to, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }
            .sumOf { it.grandTotal?.takeIf { g -> g != 0.0 } ?: (it.nominal ?: 0.0) },
    )
    return transaksi.map { (sumber, total) -> CrossCheckRow(sumber, total, jurnal[sumber] ?: 0.0) }
}

@Composable
fun CrossCheckScreen(onClose: () -> Unit) {
    val db = DatabaseHelper.database
    val scope = rememberCoroutineScope()
    val today = remember { Clock.System.todayIn(TimeZone.currentSystemDefault()) }
    // The default period runs from the first day of the current month to today.
    var dari by remember { mutableStateOf(LocalDate(today.year, today.month, 1).toString()) }
    var sampai by remember { mutableStateOf(today.toString()) }
    var showPicker by remember { mutableStateOf(false) }
    var rows by remember { mutableStateOf<List<CrossCheckRow>?>(null) }
    var isLoading by remember { mutableStateOf(false) }

    // Only the date part of the picker's values is kept, so the range always stays in yyyy-MM-dd
    // form.
    CommonDateRangePicker(
        visible = showPicker,
        onDismiss = { showPicker = false },
        onConfirm = { from, to -> dari = from.take(10); sampai = to.take(10); showPicker = false },
        initialStartDate = dari,
        initialEndDate = sampai,
    )

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(
            title = "Cross-Check",
            subtitle = "Cek kesesuaian transaksi vs jurnal",
            onBack = onClose,
            actions = `ComposableSingletons$CrossCheckScreenKt`.`lambda$-1391066873`
        )
        Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
                CustomOutlinedButton(text = "$dari s/d $sampai", onClick = { showPicker = true }, icon = Icons.Default.DateRange, contentDescription = "Pilih periode")
                CustomButton(
                    text = "Cek Sekarang",
                    isLoading = isLoading,
                    onClick = {
                        isLoading = true
                        scope.launch {
                            // The database reads run on Dispatchers.IO, and the result is assigned
                            // to rows back in the composition scope.
                            rows = withContext(Dispatchers.IO) { crossCheck(db, dari, sampai) }
                            isLoading = false
                        }
                    }
                )
            }
            // Nothing is shown until the first check completes, because rows starts as null.
            rows?.let { list ->
                CommonSurfaceCard(Modifier.fillMaxWidth()) {
                    LazyColumn(Modifier.padding(CommonUiDimens.spacingSm)) {
                        item {
                            Row(Modifier.fillMaxWidth()) {
                                // The first header is left-aligned to match the source column, and
                                // the number headers are right-aligned.
                                listOf("Sumber", "Transaksi", "Jurnal", "Selisih").forEachIndexed { i, h ->
                                    Text(h, Modifier.weight(1f), fontWeight = FontWeight.Bold, textAlign = if (i == 0) TextAlign.Start else TextAlign.End)
                                }
                            }
                        }
                        items(list) { r ->
                            Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                Text(r.sumber, Modifier.weight(1f))
                                Text(formatThousandSeparator(r.transaksi), Modifier.weight(1f), textAlign = TextAlign.End)
                                Text(formatThousandSeparator(r.jurnal), Modifier.weight(1f), textAlign = TextAlign.End)
                                // A difference under 0.01 in either direction counts as matched
                                // and gets the success color, which absorbs floating-point
                                // rounding.
                                Text(
                                    formatThousandSeparator(r.selisih),
                                    Modifier.weight(1f),
                                    textAlign = TextAlign.End,
                                    color = if (kotlin.math.abs(r.selisih) < 0.01) successSoft else MaterialTheme.colorScheme.error
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
