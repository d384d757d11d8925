/*
 * Formats the current local date and time as the database's date-time string.
 */
package snr.keikopos.util

import kotlin.time.Clock
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Date-time strings as stored in the database: "yyyy-MM-dd HH:mm:ss", local time. */
object DateTimeUtils {

    fun getCurrentDateTimeString(): String =
        format(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()))

    private fun format(dateTime: LocalDateTime): String {
        fun two(n: Int) = n.toString().padStart(2, '0')
        // Hour 9, minute 5 and second 3 become 09:05:03. Fractions of a second are dropped.
        return "${dateTime.date} ${two(dateTime.hour)}:${two(dateTime.minute)}:${two(dateTime.second)}"
    }
}
