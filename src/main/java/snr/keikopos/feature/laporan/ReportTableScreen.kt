/*
 * Provides a generic on-screen report: a title bar, an editable date range and a table whose rows
 * come from a caller function. ReportTableScreen keeps dari and sampai as its own state, both
 * starting at today. It reruns rowsFor whenever either changes, then draws headers, rows and an
 * optional footer, computed from those same rows, through TableRow. todayIso and inPeriod handle
 * dates in the same "yyyy-MM-dd" string form.
 */
package snr.keikopos.feature.laporan

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlin.time.Clock
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.primary

/** Today as "yyyy-MM-dd" in the system time zone. */
internal fun todayIso(): String = Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

/** True when [timestamp] ("yyyy-MM-dd..." with ' ' or 'T') falls on a day from [dari] to [sampai]. */
internal fun inPeriod(timestamp: String?, dari: String, sampai: String): Boolean {
    // Only the first ten characters are compared, as strings. ISO dates sort the same way as text,
    // so a time part on either side is ignored and a timestamp late on the sampai day still
    // counts. A null timestamp is never in the period.
    val day = timestamp?.take(10) ?: return false
    return day >= dari.take(10) && day <= sampai.take(10)
}

/**
 * A report screen: title bar with back, a period (two "yyyy-MM-dd" fields) and a table.
 * [rowsFor] builds the rows of a period; [footer] is a total row, if any.
 */
@Composable
internal fun ReportTableScreen(
    title: String,
    onBack: () -> Unit,
    headers: List<String>,
    rowsFor: (dari: String, sampai: String) -> List<List<String>>,
    footer: ((List<List<String>>) -> List<String>)? = null,
) {
    var dari by remember { mutableStateOf(todayIso()) }
    var sampai by remember { mutableStateOf(todayIso()) }
    // Rows are rebuilt on every change of either field, including each keystroke, so rowsFor sees
    // partly typed dates. Any exception it throws is printed and the table shows as empty.
    val rows = remember(dari, sampai) {
        try { rowsFor(dari, sampai) } catch (e: Exception) { println("$title: ${e.message}"); emptyList() }
    }
    Column(Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Kembali") }
            Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)) {
            OutlinedTextField(value = dari, onValueChange = { dari = it }, label = { Text("Dari") }, singleLine = true, modifier = Modifier.weight(1f))
            OutlinedTextField(value = sampai, onValueChange = { sampai = it }, label = { Text("Sampai") }, singleLine = true, modifier = Modifier.weight(1f))
        }
        val scroll = rememberScrollState()
        // Each cell is 120 dp wide, so the row width grows with the column count and the table
        // scrolls sideways.
        Column(Modifier.fillMaxWidth().horizontalScroll(scroll)) {
            TableRow(headers, bold = true)
            HorizontalDivider()
            if (rows.isEmpty()) Text("Tidak ada data.", modifier = Modifier.padding(CommonUiDimens.spacingMd))
            // A weight with fill = false lets the list take the remaining height without being
            // forced to it, which keeps the footer right under a short table.
            LazyColumn(Modifier.weight(1f, fill = false)) {
                items(rows) { TableRow(it) }
            }
            // The footer is computed from the same rows shown above, so its totals follow the
            // current period.
            footer?.let { HorizontalDivider(); TableRow(it(rows), bold = true) }
        }
    }
}

/**
 * Cells are a fixed 120 dp wide and limited to two lines, so every row lines up under the headers;
 * bold rows use the primary colour.
 */
@Composable
private fun TableRow(cells: List<String>, bold: Boolean = false) {
    Row(Modifier.padding(vertical = 2.dp)) {
        cells.forEach { c ->
            Text(c, modifier = Modifier.width(120.dp).padding(horizontal = 4.dp), maxLines = 2,
                fontWeight = if (bold) FontWeight.Bold else null, color = if (bold) primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
