package snr.keikopos.feature.akuntansi.jurnal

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
    // Null, empty or whitespace-only labels yield an empty code, never null.
    if (bank.isNullOrBlank()) return ""
    val idx = bank.indexOf(" - ")
    // idx > 0 rather than >= 0, so a label that starts with " - " keeps the whole trimmed text.
    // For example, "BCA - Bank X" gives "BCA", and "BCA" alone gives "BCA".
    return if (idx > 0) bank.substring(0, idx).trim() else bank.trim()
}

@Composable
fun ProsesJurnalScreen(onBack: () -> Unit) {
    val switcher            = LocalRepositorySwitcher.current
    // Keyed on the switcher, so a new repository source builds a fresh view model and drops the
    // old state.
    val viewModel: ProsesJurnalViewModel = remember(switcher) { ProsesJurnalViewModel(switcher) }
    val state               = viewModel.state
    val isWide              by AppState.isWideScreenState()
    val snackbarHostState   = remember { SnackbarHostState() }
    // Desktop keyboard shortcuts
    val mainFocus = remember { FocusRequester() }
    // Focus is taken only when a hardware keyboard exists, so the Escape shortcut works without a
    // first tap. Touch-only devices are left alone.
    LaunchedEffect(Unit) {
        if (AppState.isHardwareKeyboardAvailable()) mainFocus.requestFocus()
    }
    

    // Keyed on the message text. showSnackbar suspends until the snackbar is dismissed, and only
    // then is the toast consumed. Clearing it lets the same text show again later, and a
    // recomposition does not replay it.
    LaunchedEffect(state.toastMessage) {
        state.toastMessage?.let { msg ->
            snackbarHostState.showSnackbar(msg)
            viewModel.consumeToast()
        }
    }

    var showDateRangePicker by remember { mutableStateOf(false) }

    // maxDays 366 lets the range cover a whole leap year. take(10) keeps only the yyyy-MM-dd part
    // of the stored values.
    CommonDateRangePicker(
        show               = showDateRangePicker,
        onDismiss          = { showDateRangePicker = false },
        onConfirm          = { from, to -> viewModel.startDate = from; viewModel.endDate = to.take(10); showDateRangePicker = false },
        initialStartMillis = state.startDate.take(10),
        initialEndMillis   = state.endDate.take(10),
        maxDays            = 366,
    )

    // The preview handler runs before any child sees the key, so Escape leaves the screen from
    // anywhere in it. Returning true consumes the event, and every other key passes through.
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
                    CustomOutlinedButton(
                        text           = "Pilih range",
                        onClick        = { showDateRangePicker = true },
                        modifier       = Modifier.height(60.dp).padding(top = 8.dp),
                        leadingIcon    = Icons.Default.DateRange,
                        contentDescription = "Pilih rentang tanggal (buka kalender)",
                        contentColor   = MaterialTheme.colorScheme.primary,

                    )

                    Spacer(Modifier.height(4.dp))
                    Text("Sumber data (${formatDateDisplay(state.startDate)} - ${formatDateDisplay(state.endDate)}):",
                        style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)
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
                // The spinner replaces the label while processing. Both action buttons stay
                // disabled for that whole time, so a second run or a cancel cannot start mid-run.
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
                
                Text("Cancel")
            }

            // Progress
            if (state.isProcessing) {
                // Progress is passed as a lambda, so the bar reads the latest value each frame.
                LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth())
                Text(state.progressMessage, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            // Results
            if (state.isCompleted) {
                // The card tint depends only on errorCount. Any single error turns the whole
                // result red.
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
                            // Total is derived here as successes plus errors. It is not read from
                            // the state.
                            ResultCard("Total",     (state.processedCount + state.errorCount).toString(), MaterialTheme.colorScheme.primary)
                        }

                        if (state.errors.isNotEmpty()) {
                            Text("Error Details:", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
                            // The height cap bounds this nested lazy list inside the outer Column,
                            // which has no fixed height. Longer error lists scroll inside the 200
                            // dp box.
                            LazyColumn(modifier = Modifier.heightIn(max = 200.dp)) {
                                items(state.errors) { error ->
                                    Text("• $error", style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
                                }
                            }
                        }
                    }
                }
            }

            // The weight takes the leftover height, so the footer sits at the bottom of the
            // screen.
            Spacer(Modifier.weight(1f))

            // Footer
            Text("Pastikan Connected Account sudah dikonfigurasi dengan benar sebelum menjalankan proses ini.",
                style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        } // end Column

        // The host is placed in the Box after the Column, so snackbars draw on top of the content
        // at the bottom edge.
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
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(value, style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold, color = color)
        Text(label, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

private fun todayDateStr(): String {
    return try {
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()
    } catch (_: Exception) { "2024-01-01" }
}

private fun formatDateDisplay(dateStr: String): String {
    if (dateStr.isBlank()) return "-"
    return try {
        // take(10) drops any time part of an ISO timestamp before parsing.
        val d = kotlinx.datetime.LocalDate.parse(dateStr.trim().take(10))
        // Index 0 is a blank filler, so month numbers 1 to 12 index the list directly.
        val mn = listOf("","Jan","Feb","Mar","Apr","Mei","Jun","Jul","Agu","Sep","Okt","Nov","Des")
        "${d.day} ${mn[d.month.number]} ${d.year}"
    } catch (_: Exception) { dateStr.take(10) }
}

private fun daysBetween(fromDate: String, toDate: String): Int {
    return try {
        val f = kotlinx.datetime.LocalDate.parse(fromDate.trim().take(10))
        val t = kotlinx.datetime.LocalDate.parse(toDate.trim().take(10))
        // The count is inclusive of both ends. The same day gives 1, and day 10 through day 12
        // gives 3.
        val d = t.toEpochDays() - f.toEpochDays() + 1
        // A reversed range is clamped to 1. A parse failure above also returns 1, so callers
        // always get at least one day.
        if (d < 1L) 1 else d.toInt()
    } catch (_: Exception) { 1 }
}

private fun dateAtDay(fromDate: String, dayOffset: Int): String {
    return try {
        val f = kotlinx.datetime.LocalDate.parse(fromDate.trim().take(10))
        // A negative offset moves backwards. If parsing fails, the input string is returned
        // unchanged.
        val result = kotlinx.datetime.LocalDate.fromEpochDays(f.toEpochDays() + dayOffset.toLong())
        result.toString()
    } catch (_: Exception) { fromDate }
}
