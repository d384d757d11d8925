/*
 * Turns the stored transactions of a chosen date range into balanced automatic journal entries,
 * and can delete them again. The screen lets the user pick the range and start or cancel a run,
 * and it renders the view model's state: progress while running, counts and error messages
 * afterwards, and toasts shown through a snackbar. processJournals first builds one deferred
 * builder per source row with collectSources. It then walks the range one day at a time, runs each
 * builder whose date matches that day against a fresh BatchContext, and hands the result to write,
 * which checks it and saves it. Saved journals carry isAuto = 1 and a refSumber:refId key, which
 * is how reruns skip existing ones and how batalkanJurnal finds what to delete.
 */
package snr.keikopos.feature.akuntansi.jurnal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.TimeZone
import kotlinx.datetime.number
import kotlinx.datetime.toLocalDateTime
import kotlin.time.Clock
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonDateRangePicker
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.theme.successSoft

// Takes the code part before " - " from a "KODE - Nama" bank label
private fun extractBankKode(bank: String?): String {
    // Null or blank labels give an empty code, so the sale builder uses the plain "BANK" account.
    if (bank.isNullOrBlank()) return ""
    val idx = bank.indexOf(" - ")
    // Requiring idx > 0 means a label with no separator, or one that starts with " - ", comes back
    // whole and trimmed instead of as an empty code.
    return if (idx > 0) bank.substring(0, idx).trim() else bank.trim()
}

@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val switcher            = LocalRepositorySwitcher.current
    // Keyed on the switcher, so a different repository set gets a fresh view model and its default
    // state.
    val viewModel: ProsesJurnalViewModel = remember(switcher) { ProsesJurnalViewModel(switcher) }
    val state               = viewModel.state
    val isWide              by AppState.isWideScreenState()
    val snackbarHostState   = remember { SnackbarHostState() }
    // Desktop keyboard shortcuts
    val mainFocus = remember { FocusRequester() }
    // Focus is requested only when a hardware keyboard is present; without focus the Escape
    // handler on the Box never receives key events.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
    }
    

    // showSnackbar suspends until the snackbar is dismissed, and only then is the message cleared;
    // a new non-null message restarts this effect and shows that message.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }

    var showDateRangePicker by remember { mutableStateOf(false) }

    // The two setters each cut their value to 10 characters; the extra take(10) on the end date is
    // redundant. The picker limits a selection to 366 days, which is also the most day iterations
    // processJournals will run.
    CommonDateRangePicker(
        visible               = showDateRangePicker,
        onDismiss          = { showDateRangePicker = false },
        onConfirm          = { from, to -> viewModel.startDate = from; viewModel.endDate = to.take(10); showDateRangePicker = false },
        initialStartDate = state.startDate.take(10),
        initialEndDate   = state.endDate.take(10),
        maxRangeDays            = 366,
    )

    // The Box stacks the snackbar over the page column, and it owns focus so that the preview key
    // handler can catch Escape before any child does.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .focusRequester(mainFocus)
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Escape) { onBack(); true }
                else false
            }
            .focusable()
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
        // The empty actions lambda gives the bar no action buttons.
        CommonTopAppBar(
            title    = "Proses Jurnal",
            subtitle = "Generate jurnal otomatis dari transaksi",
            onBack   = onBack,
            actions  = {  }
        )

        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
        ) {
            // Info Card
            CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    Text("Proses Jurnal Otomatis", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                    Text("Fungsi ini akan memproses transaksi yang belum tercatat sebagai jurnal dan membuat entri jurnal otomatis berdasarkan kode akun yang sudah dikonfigurasi di Connected Account.",
                        style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

                    Spacer(Modifier.height(8.dp))
                    Text("Rentang Tanggal:", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // This button only opens the range picker; the dates it yields are shown in
                    // the "Sumber data" heading below.
                    CustomOutlinedButton(
                        text           = "Pilih range",
                        onClick        = { showDateRangePicker = true },
                        modifier       = Modifier.height(60.dp).padding(top = 8.dp),
                        icon    = Icons.Default.DateRange,
                        contentDescription = "Pilih rentang tanggal (buka kalender)",
                        color   = MaterialTheme.colorScheme.primary,

                    )

                    Spacer(Modifier.height(4.dp))
                    // Both dates go through formatDateDisplay, so a blank date shows as "-" and an
                    // unparsable one shows as its first 10 characters.
                    Text("Sumber data (${formatDateDisplay(state.startDate)} - ${formatDateDisplay(state.endDate)}):",
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
                    // A static list shown to the user; it matches the seven kinds of rows that
                    // collectSources turns into journals.
                    listOf("Penjualan (Jual)", "Pembelian (Beli)", "Biaya Operasional",
                        "Piutang", "Hutang", "Retur Jual", "Retur Beli").forEach {
                        Text("• $it", style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            // Start Button
            Button(
                onClick  = { viewModel.processJournals() },
                modifier = Modifier.fillMaxWidth(),
                enabled  = !state.isProcessing,
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.primary),
            ) {
                // The label swaps to a spinner while running; the button is also disabled, and
                // processJournals itself returns early if a run is already active.
                if (state.isProcessing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp)); Text("Memproses...")
                } else {
                    Icon(Icons.Default.PlayArrow, null)
                    Spacer(Modifier.width(8.dp)); Text("Mulai Proses")
                }
            }


            // Cancel Button
            OutlinedButton(
                onClick  = { viewModel.batalkanJurnal() },
                modifier = Modifier.fillMaxWidth(),
                enabled  = !state.isProcessing,
                shape    = RoundedCornerShape(8.dp),
                colors   = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
            ) {
                
                // This clears the automatic journals of the current range through batalkanJurnal;
                // it is disabled during a run, like the start button.
                Text("Cancel")
            }

            // Progress
            if (state.isProcessing) {
                // progress is (i + 1) / days for the day being processed, so it reaches 1 on the
                // last day of the range.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                Text(state.progressMessage, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Results
            if (state.isCompleted) {
                // Both the card tint and the title colour depend only on errorCount: zero gives
                // the primary colour, anything else gives the error colour.
                CommonSurfaceCard(
                    modifier       = Modifier.fillMaxWidth(),
                    containerColor = if (state.errorCount == 0) MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.3f)
                                     else MaterialTheme.colorScheme.errorContainer.copy(alpha = 0.3f)
                ) {
                    Column(
                        modifier            = Modifier.padding(CommonUiDimens.spacingMd),
                        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        Text("Hasil Proses", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.Bold,
                            color = if (state.errorCount == 0) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)

                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
                            ResultCard("Berhasil",  state.processedCount.toString(), successSoft)
                            ResultCard("Error",     state.errorCount.toString(),     MaterialTheme.colorScheme.error)
                            // Total counts journals written plus sources that threw. Sources that
                            // were skipped as already journaled, or whose builder returned null,
                            // are not counted.
                            ResultCard("Total",     (state.processedCount + state.errorCount).toString(), MaterialTheme.colorScheme.primary)
                        }

                        if (state.errors.isNotEmpty()) {
                            Text("Error Details:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            // Height is capped at 200 dp, so a long error list scrolls inside the
                            // card instead of pushing the footer off screen.
                            LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                                items(state.errors) { error ->
                                    Text("• $error", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }

            // The weighted spacer takes up the free height, which keeps the footer note at the
            // bottom of the column.
            Spacer(Modifier.weight(1f))

            // Footer
            Text("Pastikan Connected Account sudah dikonfigurasi dengan benar sebelum menjalankan proses ini.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        } // end Column

        // The toast level is read from state when the snackbar renders, so it follows the level
        // that was set together with the message.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier  = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp),
            snackbar  = { data: SnackbarData ->
                CustomToastSnackbar(data = data, level = state.toastLevel)
            }
        )
    } // end Box
    
}

// ── Helper functions ──────────────────────────────────────

@Composable private fun ResultCard(label: String, value: String, color: androidx.compose.ui.graphics.Color) {
    // Shows one figure in large bold type in the given colour, with its caption beneath it in
    // small muted text.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = color)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

/**
 * Gives the local system date in ISO form (yyyy-MM-dd) as the default for both ends of the range;
 * if the clock or time zone lookup throws, it returns a fixed string instead.
 */
private fun todayDateStr(): String {
    return try {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    } catch (_: Exception) { "2024-01-01" }
}

/**
 * Blank input gives "-". Parse failures fall back to the first 10 characters, so a bad value still
 * shows instead of throwing.
 */
private fun formatDateDisplay(dateStr: String): String {
    if (dateStr.isBlank()) return "-"
    return try {
        val d = kotlinx.datetime.LocalDate.parse(dateStr.trim().take(10))
        // Index 0 is an empty placeholder so that month numbers 1 to 12 index their names
        // directly; month number 3, for example, gives "Mar".
        val mn = listOf("","Jan","Feb","Mar","Apr","Mei","Jun","Jul","Agu","Sep","Okt","Nov","Des")
        "${d.day} ${mn[d.month.number]} ${d.year}"
    } catch (_: Exception) { dateStr.take(10) }
}

/**
 * Counts the days inclusively, so equal dates give 1 and dates two days apart give 3. An end date
 * before the start date, or either date failing to parse, also gives 1, so the loop in
 * processJournals always runs at least once.
 */
private fun daysBetween(fromDate: String, toDate: String): Int {
    return try {
        val f = kotlinx.datetime.LocalDate.parse(fromDate.trim().take(10))
        val t = kotlinx.datetime.LocalDate.parse(toDate.trim().take(10))
        val d = t.toEpochDays() - f.toEpochDays() + 1
        if (d < 1L) 1 else d.toInt()
    } catch (_: Exception) { 1 }
}

/**
 * Adds the offset in epoch days, so month and year ends roll over correctly; offset 0 returns the
 * start date itself. If parsing fails, the input comes back unchanged, which then matches no
 * source whose date has a time part.
 */
private fun dateAtDay(fromDate: String, dayOffset: Int): String {
    return try {
        val f = kotlinx.datetime.LocalDate.parse(fromDate.trim().take(10))
        val result = kotlinx.datetime.LocalDate.fromEpochDays(f.toEpochDays() + dayOffset.toLong())
        result.toString()
    } catch (_: Exception) { fromDate }
}

// ── View model ────────────────────────────────────────────

data class ProsesJurnalState(
    val startDate: String = todayDateStr(),
    val endDate: String = todayDateStr(),
    val isProcessing: Boolean = false,
    val progress: Float = 0f,
    val progressMessage: String = "",
    val isCompleted: Boolean = false,
    val processedCount: Int = 0,
    val errorCount: Int = 0,
    val errors: List<String> = emptyList(),
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
)

/** One journal to write: source, number, date, note and (kode akun, debet, kredit) lines. */
private class AutoJurnal(
    val refSumber: String,
    val refId: String,
    val tgl: String,
    val keterangan: String,
    val lines: List<Triple<String, Double, Double>>,
)

/**
 * Batch journals, day by day over the chosen range, from sales, purchases, operating costs,
 * receivable and debt payments and both returns, on the Connected Account codes (KAS, PENJUALAN,
 * HPP, PERSEDIAAN…, PIUTANG, HUTANG, RETUR_PENJUALAN, BIAYA_<kode>/BIAYA_OPERASIONAL, BANK).
 * A source already journaled (refSumber + refId) is skipped; "Cancel" removes the auto journals
 * of the range.
 */
class ProsesJurnalViewModel(private val switcher: RepositorySwitcher) {
    /**
     * The DAOs on db supply the raw rows, while writes and account lookups go through the
     * switcher's repositories.
     */
    private val db = switcher.db
    /**
     * Runs on the Default dispatcher under a SupervisorJob, so one failed launch does not cancel
     * the scope or later runs. The scope is never cancelled here, so a job keeps running after the
     * screen leaves.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * A Compose state holder, so every copy assigned here, including the copies made from the
     * background coroutine, recomposes the screen.
     */
    var state by mutableStateOf(ProsesJurnalState())
        private set

    /**
     * The setters store only the first 10 characters, the yyyy-MM-dd part, which matches the
     * take(10) comparisons used throughout.
     */
    var startDate: String
        get() = state.startDate
        set(value) { state = state.copy(startDate = value.take(10)) }
    var endDate: String
        get() = state.endDate
        set(value) { state = state.copy(endDate = value.take(10)) }

    /**
     * Clears the message after the snackbar has finished; until then, assigning the same text
     * again would not restart the screen's effect.
     */
    fun consumeToast() { state = state.copy(toastMessage = null) }

    /**
     * Returns null without doing anything while a run is active. Otherwise it resets the counters
     * and errors before launching, so the screen shows a fresh run at once.
     */
    fun processJournals(): Job? {
        if (state.isProcessing) return null
        state = state.copy(isProcessing = true, isCompleted = false, progress = 0f, processedCount = 0, errorCount = 0, errors = emptyList())
        return scope.launch {
            val from = state.startDate
            val to = state.endDate
            val days = daysBetween(from, to)
            // Keys of the automatic journals that already exist are read once, before the loop, in
            // the same refSumber:refId form that write produces from an AutoJurnal.
            val existing = db.jurnalDao().selectAllHeads().filter { it.isAuto == 1 }.map { "${it.refSumber}:${it.refId}" }.toSet()
            // The sources are collected once for the whole range; the day loop then only filters
            // this list and calls the builders.
            val sources = collectSources(from, to)
            var ok = 0
            val errors = mutableListOf<String>()
            for (i in 0 until days) {
                val day = dateAtDay(from, i)
                state = state.copy(progress = (i + 1f) / days, progressMessage = "Memproses ${formatDateDisplay(day)}")
                // A new context is built for each day, and the connected accounts are reloaded
                // each time; currentDayStr tells the context which day it serves.
                val ctx = BatchContext(
                    connectedAccounts = switcher.connectedAccountRepository.getAllConnectedAccounts(),
                    jurnalRepository = switcher.jurnalRepository,
                    coARepository = switcher.coARepository,
                    barangRepo = switcher.barangRepository,
                    jualRepo = switcher.jualRepository,
                    currentDayStr = day,
                    existingSourceIds = existing,
                )
                // A source matches when its first 10 characters equal the day string, so a row
                // stamped "yyyy-MM-dd hh:mm:ss" falls on its own day.
                for (src in sources.filter { it.first.take(10) == day }) {
                    // Each source fails on its own: a throw from the builder or from write adds
                    // the message to errors and the loop moves on. A null builder result, or a key
                    // that is already journaled, is skipped without being counted.
                    try {
                        val jurnal = src.second(ctx) ?: continue
                        if ("${jurnal.refSumber}:${jurnal.refId}" in ctx.existingSourceIds) continue
                        write(ctx, jurnal)
                        ok++
                    } catch (e: Exception) {
                        errors += e.message ?: e.toString()
                    }
                }
            }
            // Completion is set in one copy, so the spinner stops and the results and toast show
            // together. The toast is Warning if any source failed and Success otherwise.
            state = state.copy(
                isProcessing = false, isCompleted = true, processedCount = ok, errorCount = errors.size, errors = errors,
                progressMessage = "",
                toastMessage = "Proses jurnal selesai: $ok jurnal",
                toastLevel = if (errors.isEmpty()) ToastLevel.Success else ToastLevel.Warning,
            )
        }
    }

    /** Deletes the auto journals dated in the range. */
    fun batalkanJurnal(): Job? {
        // Like processJournals, it refuses to run during processing. It does not set isProcessing
        // itself, however, so the buttons stay enabled while it deletes.
        if (state.isProcessing) return null
        return scope.launch {
            val from = state.startDate
            val to = state.endDate
            // The range test compares strings on the first 10 characters; this works because ISO
            // dates sort lexically, so the range includes both end days.
            val heads = db.jurnalDao().selectAllHeads().filter { it.isAuto == 1 && it.tgl.take(10) in from..to }
            heads.forEach { switcher.jurnalRepository.deleteHead(it.id) }
            // Setting isCompleted to false hides the results card from the previous run; the toast
            // reports how many heads were deleted.
            state = state.copy(isCompleted = false, toastMessage = "${heads.size} jurnal otomatis dibatalkan", toastLevel = ToastLevel.Info)
        }
    }

    /**
     * Lines where both debit and credit are zero are dropped first. A zero cash line from a fully
     * credited sale therefore does not need an account code.
     */
    private suspend fun write(ctx: BatchContext, j: AutoJurnal) {
        val lines = j.lines.filter { it.second != 0.0 || it.third != 0.0 }
        val missing = lines.firstOrNull { it.first.isBlank() }
        // A blank code on any line that remains fails the whole journal, and the refId appears in
        // the error message shown to the user.
        require(missing == null) { "${j.refId}: akun belum diatur di Connected Account" }
        val debet = lines.sumOf { it.second }
        // Debits must equal credits within 0.01, which absorbs floating-point rounding. An
        // unbalanced journal throws, and nothing is saved for it.
        require(kotlin.math.abs(debet - lines.sumOf { it.third }) < 0.01) { "${j.refId}: jurnal tidak seimbang" }
        val id = ctx.createId()
        // The head reuses its id as noTrx and stores refSumber both as kdKet and as refSumber; its
        // total is the debit sum. isAuto = 1 is what later runs and batalkanJurnal filter on.
        val head = JurnalHeadEntity(
            id = id, noTrx = id, tgl = j.tgl, kdKet = j.refSumber, totalNominal = debet, keterangan = j.keterangan,
            refSumber = j.refSumber, refId = j.refId, isAuto = 1, isLunas = 1, userId = "",
        )
        // Detail ids are "<head id>-1", "<head id>-2" and so on, with urutan matching that 1-based
        // position. The account name is looked up through the context for each line.
        val details = lines.mapIndexed { i, (kode, d, k) ->
            JurnalDetailEntity(id = "$id-${i + 1}", headId = id, urutan = i + 1, kodeAkun = kode, namaAkun = ctx.getNama(kode), debet = d, kredit = k, keterangan = j.keterangan)
        }
        // The head and its details are saved together by one repository call, made only after both
        // checks in write have passed.
        ctx.jurnalRepository.saveHeadAndDetails(head, details)
    }

    /** (tanggal, builder) per source row of the range. */
    private suspend fun collectSources(from: String, to: String): List<Pair<String, suspend (BatchContext) -> AutoJurnal?>> {
        // The period queries get the end day extended to its last second, while the start keeps
        // the bare date.
        val sampai = "$to 23:59:59"
        val out = mutableListOf<Pair<String, suspend (BatchContext) -> AutoJurnal?>>()
        // Sale details of the whole period are grouped by noTrx once, so each sale builder takes
        // its own lines from the map without running another query.
        val jualDetails = db.jualDao().selectDetailsByPeriod(from, sampai).groupBy { it.noTrx }
        for (h in db.jualDao().selectHeadsByPeriod(from, sampai)) {
            val tgl = h.tanggal ?: continue
            // Each builder is a suspend lambda that captures its row; nothing is computed until
            // processJournals calls it with the day's context.
            out += tgl to { ctx ->
                // Debit Kas/Bank and Piutang, Kredit Penjualan; HPP against stock per product type.
                val nonTunai = h.nonTunai ?: 0.0
                // The receivable is counted only for an unpaid sale (lunas == 0). It is the total
                // minus what was paid, with the paid amount capped at the total. Example: total
                // 100 and bayar 30 give 70; bayar 150 gives 0.
                val piutang = if (h.lunas == 0) (h.total - (h.bayar ?: 0.0).coerceAtMost(h.total)).coerceAtLeast(0.0) else 0.0
                // Cash is the remainder. With total 100, nonTunai 20 and piutang 50, cash is 30,
                // so the debits 30 + 20 + 50 equal the sales credit of 100.
                val kas = h.total - nonTunai - piutang
                // A bank label "X - Nama" looks up "BANK_X" first and falls back to "BANK" when
                // that comes back blank; a label with no code goes straight to "BANK".
                val bankKode = extractBankKode(h.bank).let { if (it.isNotBlank()) ctx.findKode("BANK_$it").ifBlank { ctx.findKode("BANK") } else ctx.findKode("BANK") }
                val lines = mutableListOf(
                    Triple(ctx.findKode("KAS"), kas, 0.0),
                    Triple(if (nonTunai != 0.0) bankKode else "-", nonTunai, 0.0),
                    Triple(if (piutang != 0.0) ctx.findKode("PIUTANG") else "-", piutang, 0.0),
                    Triple(ctx.findKode("PENJUALAN"), 0.0, h.total),
                )
                for (d in jualDetails[h.noTrx].orEmpty().filter { (it.isDeleted ?: 0) == 0 }) {
                    // Cost is hpp × qty × konversi, with konversi defaulting to 1. For example,
                    // 2000 × 3 × 12 = 72000, debited to HPP and credited to the stock account for
                    // the product type; each pair balances on its own.
                    val hpp = (d.hpp ?: 0.0) * (d.qty ?: 0.0) * (d.konversi ?: 1.0)
                    if (hpp == 0.0) continue
                    lines += Triple(ctx.findKode("HPP"), hpp, 0.0)
                    lines += Triple(ctx.persediaanAkunFor(d.kodeBarang?.let { ctx.getTipeProduk(it) }), 0.0, hpp)
                }
                AutoJurnal("Penjualan", h.noTrx, tgl, "Penjualan ${h.noTrx}", lines.filter { it.first != "-" })
            }
        }
        // Purchases come from the paged query with no search text and no row limit, and rows
        // marked deleted are dropped.
        for (h in db.beliDao().selectRecentHeads("", from, sampai, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }) {
            val tgl = h.tanggal ?: continue
            out += tgl to { ctx ->
                // Debit Persediaan, Kredit Kas (paid part) and Hutang (the rest).
                val total = h.total ?: 0.0
                // The payable is clamped to 0..total. With total 500 and hutang 200, cash is
                // credited 300; with hutang 700, hutang becomes 500 and the cash line drops out in
                // write as zero.
                val hutang = (h.hutang ?: 0.0).coerceIn(0.0, total)
                AutoJurnal("Pembelian", h.noTrx, tgl, "Pembelian ${h.noTrx}", listOf(
                    Triple(ctx.persediaanAkunFor(null), total, 0.0),
                    Triple(ctx.findKode("KAS"), 0.0, total - hutang),
                    Triple(if (hutang != 0.0) ctx.findKode("HUTANG") else "-", 0.0, hutang),
                ).filter { it.first != "-" })
            }
        }
        // first() takes the first emission of the flow. These rows are filtered here by date
        // prefix rather than queried by period, with the same lexical range test used in
        // batalkanJurnal.
        for (b in db.biayaOperasionalDao().selectAll().first()) {
            val tgl = b.tanggal ?: continue
            if (tgl.take(10) !in from..to) continue
            out += tgl to { ctx ->
                val akun = ctx.findKode("BIAYA_${b.kodeBiaya.orEmpty()}").ifBlank { ctx.findKode("BIAYA_OPERASIONAL") }
                AutoJurnal("Biaya Operasional", b.noTrx, tgl, "Biaya ${b.namaBiaya.orEmpty()}", listOf(
                    Triple(akun, b.jumlah ?: 0.0, 0.0), Triple(ctx.findKode("KAS"), 0.0, b.jumlah ?: 0.0)))
            }
        }
        for (p in db.piutangDao().selectAll().first()) {
            val tgl = p.tanggal ?: continue
            if (tgl.take(10) !in from..to) continue
            out += tgl to { ctx ->
                AutoJurnal("Piutang", p.noTrx, tgl, "Terima piutang ${p.noJual.orEmpty()}", listOf(
                    Triple(ctx.findKode("KAS"), p.bayar ?: 0.0, 0.0), Triple(ctx.findKode("PIUTANG"), 0.0, p.bayar ?: 0.0)))
            }
        }
        for (p in db.hutangDao().selectAll().first()) {
            val tgl = p.tanggal ?: continue
            if (tgl.take(10) !in from..to) continue
            out += tgl to { ctx ->
                AutoJurnal("Hutang", p.noTrx, tgl, "Bayar hutang ${p.noBeli.orEmpty()}", listOf(
                    Triple(ctx.findKode("HUTANG"), p.bayar ?: 0.0, 0.0), Triple(ctx.findKode("KAS"), 0.0, p.bayar ?: 0.0)))
            }
        }
        for (r in db.returJualDao().selectRecentHeads("", from, sampai, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }) {
            val tgl = r.tanggal ?: continue
            out += tgl to { ctx ->
                val akun = ctx.findKode("RETUR_PENJUALAN").ifBlank { ctx.findKode("PENJUALAN") }
                AutoJurnal("Retur Jual", r.noTrx, tgl, "Retur jual ${r.noTrx}", listOf(
                    Triple(akun, r.nominal ?: 0.0, 0.0), Triple(ctx.findKode("KAS"), 0.0, r.nominal ?: 0.0)))
            }
        }
        for (r in db.returBeliDao().selectRecentHeads("", from, sampai, Int.MAX_VALUE, 0).filter { it.isDeleted == 0 }) {
            val tgl = r.tanggal ?: continue
            out += tgl to { ctx ->
                val nilai = r.grandTotal?.takeIf { it != 0.0 } ?: (r.nominal ?: 0.0)
                AutoJurnal("Retur Beli", r.noTrx, tgl, "Retur beli ${r.noTrx}", listOf(
                    Triple(ctx.findKode("KAS"), nilai, 0.0), Triple(ctx.persediaanAkunFor(null), 0.0, nilai)))
            }
        }
        return out
    }
}
