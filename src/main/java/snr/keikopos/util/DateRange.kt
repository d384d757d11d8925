package snr.keikopos.util

import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.isoDayNumber
import kotlinx.datetime.minus

/** History period filters behind the labels of the history screens. */
enum class DateFilter { TODAY, THIS_WEEK, THIS_MONTH, LAST_MONTH, CUSTOM }

/**
 * A period for queries on "yyyy-MM-dd HH:mm:ss" columns: [from] is "yyyy-MM-dd" and [to] is
 * "yyyy-MM-dd 23:59:59", so both days are included when compared as strings.
 */
data class DateRange(val from: String, val to: String)

/** "Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"; anything else is today. */
fun mapLabelToDateFilter(label: String?): DateFilter =
    when (label?.trim()?.lowercase()) {
        "minggu ini" -> DateFilter.THIS_WEEK
        "bulan ini" -> DateFilter.THIS_MONTH
        "bulan lalu" -> DateFilter.LAST_MONTH
        "custom" -> DateFilter.CUSTOM
        else -> DateFilter.TODAY
    }

/**
 * Resolves [filter] against [today]. The week starts on Monday. CUSTOM uses the first ten
 * characters of [customFrom]/[customTo]; a blank or unreadable bound falls back to today, and
 * swapped bounds are put in order.
 */
fun resolveDateRange(
    filter: DateFilter,
    today: LocalDate,
    customFrom: String?,
    customTo: String?,
): DateRange {
    val (start, end) = when (filter) {
        DateFilter.TODAY -> today to today
        DateFilter.THIS_WEEK -> today.minus(today.dayOfWeek.isoDayNumber - 1, DateTimeUnit.DAY) to today
        DateFilter.THIS_MONTH -> LocalDate(today.year, today.month, 1) to today
        DateFilter.LAST_MONTH -> {
            val firstOfThisMonth = LocalDate(today.year, today.month, 1)
            firstOfThisMonth.minus(1, DateTimeUnit.MONTH) to firstOfThisMonth.minus(1, DateTimeUnit.DAY)
        }
        DateFilter.CUSTOM -> {
            val from = parseDateOrNull(customFrom) ?: today
            val to = parseDateOrNull(customTo) ?: today
            if (from <= to) from to to else to to from
        }
    }
    return DateRange(from = start.toString(), to = "$end 23:59:59")
}

private fun parseDateOrNull(text: String?): LocalDate? =
    text?.trim()?.take(10)?.takeIf { it.length == 10 }?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

