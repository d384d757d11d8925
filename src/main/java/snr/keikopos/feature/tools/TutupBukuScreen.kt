/*
 * Shows the book-closing screen for accounting periods. On entry, loadData reads the last closed
 * period, every period status row, and the balance sheet as of now. It treats the books as
 * balanced when the AKTIVA and PASSIVA totals differ by less than 0.01. The action card lists
 * every month from the one after the last closed period up to the current month. Its button stores
 * the chosen month in periodToClose and opens a confirmation sheet. Confirming runs doClosePeriod,
 * which checks the balance again, calls tutupBuku and reloads. Each outcome is shown in a snackbar
 * whose style comes from toastLevel.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.PeriodStatusEntity
import snr.keikopos.feature.laporan.generator.formatReportNumber
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.SaldoAkunRepository
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import kotlin.math.abs

@Composable
fun TutupBukuScreen(onBack: () -> Unit) {
    // Both loadData and doClosePeriod launch on this scope, so their work is tied to this screen's
    // composition rather than to a single recomposition.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // CustomToastSnackbar reads this shared state at the host below, so every path sets it before
    // calling showSnackbar to give the message the matching style.
    var toastLevel by remember { mutableStateOf<ToastLevel>(ToastLevel.Info) }
    // Wrapping these in remember keeps one database reference and one repository for the life of
    // the screen instead of creating them on each recomposition.
    val db = remember { DatabaseHelper.database }
    val saldoAkunRepo = remember { SaldoAkunRepository(db) }
    val laporanRepo = LocalRepositorySwitcher.current.laporanAkuntansiRepository
    val isWide by AppState.isWideScreenState()

    // Holds a pair of (month, year), month first, which is the order the next-period calculation
    // and the history card use when reading it.
    var lastClosed by remember { mutableStateOf<Pair<Int, Int>?>(null) }
    var periodStatus by remember { mutableStateOf<List<PeriodStatusEntity>>(emptyList()) }
    // Starts as true, but the spinner replaces the whole list until the first load finishes, so no
    // close button is shown while this default is in effect.
    var isBalanced by remember { mutableStateOf(true) }
    var balanceMsg by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    var isClosing by remember { mutableStateOf(false) }
    var showConfirmDialog by remember { mutableStateOf(false) }
    // Captured when the action button is pressed, so the sheet shows and closes the month chosen
    // at that moment, not whatever is selected later.
    var periodToClose by remember { mutableStateOf<Pair<Int, Int>?>(null) }

    // Declared inside the composable so it can write the screen's state directly. doClosePeriod
    // calls it again after a successful close to refresh everything.
    fun loadData() {
        scope.launch {
            isLoading = true
            try {
                lastClosed = saldoAkunRepo.getLastClosedPeriod()
                periodStatus = db.periodStatusDao().selectAll()
                // The balance sheet is requested at the current instant, so the balance check
                // always reflects all postings up to now, not up to the end of the chosen period.
                val neraca = laporanRepo.getNeraca(Clock.System.now().toEpochMilliseconds())
                val totalAktiva = neraca.filter { it.namaCategory == "AKTIVA" }.sumOf { it.saldo }
                val totalPassiva = neraca.filter { it.namaCategory == "PASSIVA" }.sumOf { it.saldo }
                // A tolerance absorbs floating-point rounding in the sums. For example, totals of
                // 1000.004 and 1000.00 differ by 0.004 and count as balanced, while 1000.02
                // against 1000.00 does not.
                isBalanced = abs(totalAktiva - totalPassiva) < 0.01
                balanceMsg = "Aktiva = ${formatReportNumber(totalAktiva)} | Passiva = ${formatReportNumber(totalPassiva)} | Selisih = ${formatReportNumber(totalAktiva - totalPassiva)}"
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                // showSnackbar suspends until the message is dismissed. Launching it separately
                // lets the spinner be cleared straight away instead of waiting for the snackbar to
                // go.
                scope.launch {
                    snackbarHostState.showSnackbar("Gagal memuat data: ${e.message}")
                }
            }
            // This runs after both the success path and a caught exception, so a failed load still
            // leaves the spinner and shows whatever state was already set.
            isLoading = false
        }
    }

    // The Unit key makes this run once when the screen first enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { loadData() }

    // This is reached only from the confirmation sheet's button. It guards the close, calls the
    // repository, and reports the result through the snackbar.
    fun doClosePeriod(bulan: Int, tahun: Int) {
        scope.launch {
            isClosing = true
            try {
                // isBalanced is checked again here even though the button is disabled when
                // unbalanced. On this early return, isClosing and the sheet are reset by hand
                // because the shared reset at the end is skipped.
                if (!isBalanced) {
                    toastLevel = ToastLevel.Danger
                    snackbarHostState.showSnackbar("Neraca belum balance. Tidak bisa tutup buku.")
                    isClosing = false
                    showConfirmDialog = false
                    return@launch
                }
                // The current time is passed along with the chosen month and year as the moment of
                // closing.
                saldoAkunRepo.tutupBuku(bulan, tahun, Clock.System.now().toEpochMilliseconds())
                toastLevel = ToastLevel.Success
                // Because showSnackbar suspends until the message is dismissed, the sheet closes
                // and the data reloads only after the success message goes away.
                snackbarHostState.showSnackbar("Periode $bulan/$tahun berhasil ditutup!")
                showConfirmDialog = false
                // loadData starts its own coroutine, so isClosing is reset right after this call
                // without waiting for the reload to finish.
                loadData()
            } catch (e: Exception) {
                toastLevel = ToastLevel.Danger
                snackbarHostState.showSnackbar("Gagal tutup buku: ${e.message}")
            }
            isClosing = false
        }
    }

    // Confirmation bottom sheet
    if (showConfirmDialog && periodToClose != null) {
        // The non-null assertion holds because the enclosing condition has just checked
        // periodToClose.
        val (bulan, tahun) = periodToClose!!
        // Skipping the partially expanded state makes the sheet open fully in one step.
        val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showConfirmDialog = false },
            sheetState = sheetState,
            isWideScreen = isWide,
            widthFraction = if (isWide) 0.4f else 0.9f,
        ) {
            Column(
                modifier = Modifier.padding(CommonUiDimens.spacingLg),
                verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
            ) {
                Text("Konfirmasi Tutup Buku", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
                Text("Tutup periode $bulan/$tahun?")
                if (!isBalanced) {
                    Text(balanceMsg, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Bold)
                    Text("NERACA TIDAK BALANCE! Tidak bisa tutup buku.", color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.Medium)
                } else {
                    Text(balanceMsg, color = successSoft)
                    Text("Setelah ditutup, transaksi di periode ini tidak bisa diedit/dihapus.", fontWeight = FontWeight.Medium)
                }
                Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm), verticalAlignment = Alignment.Top) {
                    // This is disabled while a close is running, so repeated taps cannot call
                    // tutupBuku twice for the same month.
                    CustomButton(
                        text = "Tutup Buku",
                        enabled = isBalanced && !isClosing,
                        containerColor = if (isBalanced) primary else errorSoft,
                        onClick = { doClosePeriod(bulan, tahun) },
                        contentDescription = "Tutup buku periode ini"
                    )
                    CustomButton(
                        text = "Batal",
                        containerColor = orangeSoft,
                        onClick = { showConfirmDialog = false },
                        contentDescription = "Batalkan tutup buku"
                    )
                }
            }
        }
    }

    // The Box stacks the snackbar host on top of the screen content, so messages overlay the list
    // rather than pushing it down.
    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(title = "Tutup Buku", subtitle = null, onBack = onBack, actions = {})

            Column(modifier = Modifier.fillMaxSize()) {
                // The spinner replaces the whole list during any load, including the reload after
                // a close.
                if (isLoading) {
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        CircularProgressIndicator()
                    }
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                    ) {
                        // Balance status
                        item {
                            CommonSurfaceCard {
                                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)
                                    .fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                                    Text("Status Neraca", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                                    Text(balanceMsg, fontSize = 12.sp)
                                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                                    Text(if (isBalanced) "Balance" else "Tidak Balance",
                                        color = if (isBalanced) successSoft else errorSoft,
                                        fontWeight = FontWeight.Bold)
                                }
                            }
                        }

                        // Last closed period
                        item {
                            CommonSurfaceCard {
                                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)
                                    .fillMaxWidth(), verticalArrangement = Arrangement.Top) {
                                    Text("Periode Terakhir Ditutup", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                                    if (lastClosed != null) {
                                        Text("${lastClosed!!.first}/${lastClosed!!.second}", fontSize = 14.sp, fontWeight = FontWeight.Bold)
                                    } else {
                                        Text("Belum ada periode yang ditutup", color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    }
                                }
                            }
                        }

                        // Next period to close — period selector if multiple options available
                        item {
                            // The current local month comes from the system time zone, and it is
                            // read again each time this item recomposes.
                            val now = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault())

                            // Base next period to close (first period available for closing)
                            val nextPeriod = lastClosed?.let { (lastB, lastT) ->
                                var nb = lastB + 1
                                var nt = lastT
                                if (nb > 12) { nb = 1; nt++ }
                                nb to nt
                            } ?: (now.month.number to now.year)

                            // Generate all periods from nextPeriod up to current month
                            val periodsToClose = mutableListOf<Pair<Int, Int>>()
                            var (start_b, start_t) = nextPeriod
                            val end_b = now.month.number
                            val end_t = now.year

                            // Collects months inclusively up to the current one. For example, next
                            // (11, Y) with now (2, Y+1) gives 11/Y, 12/Y, 1/Y+1 and 2/Y+1. If next
                            // is already after the current month, the list stays empty and the
                            // selector is hidden.
                            while (!(start_t > end_t || (start_t == end_t && start_b > end_b))) {
                                periodsToClose.add(start_b to start_t)
                                start_b++
                                if (start_b > 12) {
                                    start_b = 1
                                    start_t++
                                }
                            }

                            // This is initialised to nextPeriod when the item is first composed
                            // and kept across recompositions. The dropdown is the only thing that
                            // changes it.
                            var selectedPeriod by remember { mutableStateOf(nextPeriod) }

                            CommonSurfaceCard {
                                Column(modifier = Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.Top) {
                                    Text("Aksi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

                                    // Period selector (only if multiple periods available)
                                    if (periodsToClose.size > 1) {
                                        Text("Pilih Periode yang akan Ditutup:", fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))
                                        CustomExposedDropdown(
                                            value = "${selectedPeriod.first}/${selectedPeriod.second}",
                                            label = "Periode",
                                            options = periodsToClose.map { (b, t) -> "$b/$t" },
                                            onValueChange = { value ->
                                                val parts = value.split("/")
                                                val bulan = parts[0].toInt()
                                                val tahun = parts[1].toInt()
                                                selectedPeriod = bulan to tahun
                                            },
                                            isEnabled = false,
                                        )
                                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                                    }

                                    // Show selected period info
                                    val displayPeriod = selectedPeriod
                                    // Finds the last day of the selected month for the label.
                                    // February gets 29 in years divisible by 4, except century
                                    // years not divisible by 400: a year divisible by 100 but not
                                    // 400 gets 28. Any other month number falls back to 30.
                                    val lastDay = when (displayPeriod.first) {
                                        1, 3, 5, 7, 8, 10, 12 -> 31
                                        4, 6, 9, 11 -> 30
                                        2 -> if (displayPeriod.second % 4 == 0 && (displayPeriod.second % 100 != 0 || displayPeriod.second % 400 == 0)) 29 else 28
                                        else -> 30
                                    }
                                    Text("Periode: 1/${displayPeriod.first}/${displayPeriod.second} s/d $lastDay/${displayPeriod.first}/${displayPeriod.second}",
                                        fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
                                    Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))

                                    CustomButton(
                                        text = "Tutup Periode ${displayPeriod.first}/${displayPeriod.second}",
                                        enabled = isBalanced && !isClosing,
                                        containerColor = if (isBalanced) primary else errorSoft,
                                        onClick = { periodToClose = selectedPeriod; showConfirmDialog = true },
                                        contentDescription = "Tutup buku periode ini"
                                    )
                                    if (!isBalanced) {
                                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingXs))
                                        Text("Neraca harus balance sebelum tutup buku", color = errorSoft, fontSize = 11.sp)
                                    }
                                }
                            }
                        }

                        // Period history
                        item {
                            Text("Riwayat Periode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        }

                        // With no status rows, an explanatory line is shown in place of the
                        // history list.
                        if (periodStatus.isEmpty()) {
                            item {
                                Text("Database periode kosong. Lakukan tutup buku pertama untuk membuat record periode.",
                                    color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
                            }
                        } else {
                            // Sorts by year times 100 plus month, newest first. For example, month
                            // 3 of year Y has key Y*100+3, which always sorts above any month of
                            // year Y-1.
                            items(periodStatus.sortedByDescending { it.tahun * 100 + it.bulan }) { status ->
                                val label = if (status.status == "TUTUP_BUKU") "Ditutup" else if (status.isLocked) "Terkunci" else "Aktif"
                                val color = when {
                                    status.status == "TUTUP_BUKU" -> MaterialTheme.colorScheme.error
                                    status.isLocked -> orangeSoft
                                    else -> successSoft
                                }
                                Row(modifier = Modifier.fillMaxWidth().padding(vertical = CommonUiDimens.spacingXs),
                                    horizontalArrangement = Arrangement.SpaceBetween,
                                    verticalAlignment = Alignment.CenterVertically) {
                                    Text("${status.bulan}/${status.tahun}", fontWeight = FontWeight.SemiBold)
                                    Text(label, color = color)
                                }
                            }
                        }
                    }
                }
            }
        }

        // Snackbar
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)
        ) { snackbarData ->
            CustomToastSnackbar(snackbarData, toastLevel)
        }
    }
}
