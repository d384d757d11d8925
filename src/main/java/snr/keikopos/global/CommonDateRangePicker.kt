package snr.keikopos.global

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.DatePickerDialog
import androidx.compose.material3.DateRangePicker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberDateRangePickerState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.time.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.atStartOfDayIn
import kotlinx.datetime.daysUntil
import kotlinx.datetime.toLocalDateTime

private fun dateToUtcMillis(text: String?): Long? =
    text?.trim()?.take(10)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }
        ?.atStartOfDayIn(TimeZone.UTC)?.toEpochMilliseconds()

private fun utcMillisToDate(millis: Long): LocalDate =
    Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.UTC).date

/**
 * Dialog for picking a period. [initialStartDate]/[initialEndDate] and the two strings handed to
 * [onConfirm] are "yyyy-MM-dd". A period longer than [maxRangeDays] days cannot be confirmed.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CommonDateRangePicker(
    visible: Boolean,
    onDismiss: () -> Unit,
    onConfirm: (String, String) -> Unit,
    initialStartDate: String? = null,
    initialEndDate: String? = null,
    maxRangeDays: Int = 366,
) {
    if (!visible) return
    val state = rememberDateRangePickerState(
        initialSelectedStartDateMillis = dateToUtcMillis(initialStartDate),
        initialSelectedEndDateMillis = dateToUtcMillis(initialEndDate),
    )
    val start = state.selectedStartDateMillis?.let(::utcMillisToDate)
    val end = (state.selectedEndDateMillis ?: state.selectedStartDateMillis)?.let(::utcMillisToDate)
    val days = if (start != null && end != null) start.daysUntil(end) + 1 else 0
    val tooLong = days > maxRangeDays

    DatePickerDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = { if (start != null && end != null) onConfirm(start.toString(), end.toString()) },
                enabled = start != null && !tooLong,
            ) { Text("Terapkan") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } },
    ) {
        Column {
            DateRangePicker(
                state = state,
                modifier = Modifier.heightIn(max = 520.dp),
                title = { Text("Pilih Periode", modifier = Modifier.padding(start = 24.dp, top = 16.dp)) },
            )
            if (tooLong) {
                Text(
                    "Periode maksimal $maxRangeDays hari.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(horizontal = 24.dp, vertical = 8.dp),
                )
            }
        }
    }
}
