package snr.keikopos.global

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime

// Indonesian number style: '.' groups thousands, ',' separates decimals ("1.250.000,5").
// Input-field texts are written without grouping ("1250000,5"); ThousandSeparatorTransformation
// adds the dots on screen and toDoubleLocale reads both forms back.

private fun toPlain(value: Number, maxDecimals: Int): String {
    val d = value.toDouble()
    if (d.isNaN() || d.isInfinite()) return "0"
    val plain = BigDecimal.valueOf(d).setScale(maxDecimals, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
    return if (plain == "-0") "0" else plain
}

/** Groups the integer part of a plain "1234567.5" as "1.234.567,5". */
private fun groupPlain(plain: String): String {
    val negative = plain.startsWith("-")
    val digits = plain.removePrefix("-")
    val intPart = digits.substringBefore('.')
    val decPart = digits.substringAfter('.', "")
    val grouped = intPart.reversed().chunked(3).joinToString(".").reversed()
    return (if (negative) "-" else "") + grouped + (if (decPart.isNotEmpty()) ",$decPart" else "")
}

/** "25.000": rounded to whole rupiah, with thousand dots; callers add "Rp" where they want it. */
fun formatCurrency(value: Number): String = groupPlain(toPlain(value, 0))

/** "Rp 25.000". */
fun formatCurrencyFull(value: Number): String = "Rp ${formatCurrency(value)}"

/** "12.500" or "12.500,75": thousand dots, up to two decimals. */
fun formatThousandSeparator(value: Number): String = groupPlain(toPlain(value, 2))

/** "1.250,125": a quantity with thousand dots and up to three decimals. */
fun formatQty(value: Double): String = groupPlain(toPlain(value, 3))

/** "12500" or "2,5": plain number without grouping, up to four decimals; counts and field texts. */
fun formatNumber(value: Number): String = toPlain(value, 4).replace('.', ',')

/** Text for an editable number field: no grouping, decimal comma, up to four decimals. */
fun formatInputNumber(value: Number): String = toPlain(value, 4).replace('.', ',')

/** Like [formatInputNumber] with at most [decimals] decimals, trailing zeros dropped. */
fun formatDecimal(value: Number, decimals: Int): String = toPlain(value, decimals.coerceAtLeast(0)).replace('.', ',')

private val groupedPattern = Regex("""-?\d{1,3}(\.\d{3})+""")

/**
 * Reads a number typed or formatted the Indonesian way: "1.250.000,5", "1250000,5", "Rp 25.000".
 * Without a comma, dots are thousand dots only when they group by three ("1.500" = 1500);
 * otherwise a single dot is a decimal point ("2.5" = 2.5). Blank or unreadable text is 0.0.
 */
fun String?.toDoubleLocale(): Double {
    val text = this?.replace("Rp", "", ignoreCase = true)?.replace(" ", "")?.replace("\u00A0", "")?.trim()
    if (text.isNullOrEmpty()) return 0.0
    val normalized = when {
        text.contains(',') -> text.replace(".", "").replace(',', '.')
        groupedPattern.matches(text) -> text.replace(".", "")
        else -> text
    }
    return normalized.toDoubleOrNull() ?: 0.0
}

/** "budi santoso" -> "Budi Santoso": first letter of every word upper case, the rest lower. */
fun String.toProperCase(): String =
    split(' ').joinToString(" ") { word ->
        word.lowercase().replaceFirstChar { it.titlecase() }
    }

/**
 * "2025-01-31 15:04:05" (or ISO "2025-01-31T15:04:05", or a date alone) as "31/01/2025 15:04"
 * (or "31/01/2025"). Blank gives "-"; anything unreadable is returned unchanged.
 */
fun formatDateTimeString(value: String?): String {
    val text = value?.trim().orEmpty()
    if (text.isEmpty()) return "-"
    fun two(n: Int) = n.toString().padStart(2, '0')
    fun dateText(d: LocalDate) = "${two(d.day)}/${two(d.month.ordinal + 1)}/${d.year}"
    val isoText = text.replace(' ', 'T').substringBefore('.').removeSuffix("Z")
    runCatching { LocalDateTime.parse(if (isoText.length == 16) "$isoText:00" else isoText) }.getOrNull()?.let {
        return "${dateText(it.date)} ${two(it.hour)}:${two(it.minute)}"
    }
    runCatching { LocalDate.parse(text.take(10)) }.getOrNull()?.let { return dateText(it) }
    return text
}
