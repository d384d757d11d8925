package snr.keikopos.util

import java.util.concurrent.atomic.AtomicLong
import kotlin.time.Clock
import kotlin.time.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/** Kinds of documents that get a generated number; [prefix] starts the number. */
enum class TransactionType(val prefix: String) {
    PENJUALAN("PJ"),
    PEMBELIAN("PB"),
    RETUR_PEMBELIAN("RB"),
    RETUR_PENJUALAN("RJ"),
    JURNAL("JU"),
    STOCK_OPNAME("SO"),
    BIAYA_OPERASIONAL("BO"),
}

object IdGenerator {
    // Last millisecond handed out; numbers made in the same millisecond move on by one, so every
    // number of this process is distinct.
    private val lastMillis = AtomicLong(0L)

    /** "PJ-250131-153045123": prefix, date yyMMdd, then time HHmmss and milliseconds (local time). */
    fun generateTrxNo(type: TransactionType): String {
        val now = Clock.System.now().toEpochMilliseconds()
        val millis = lastMillis.updateAndGet { last -> if (now > last) now else last + 1 }
        val t = Instant.fromEpochMilliseconds(millis).toLocalDateTime(TimeZone.currentSystemDefault())
        fun two(n: Int) = n.toString().padStart(2, '0')
        val date = "${two(t.year % 100)}${two(t.month.ordinal + 1)}${two(t.day)}"
        val time = "${two(t.hour)}${two(t.minute)}${two(t.second)}${(t.nanosecond / 1_000_000).toString().padStart(3, '0')}"
        return "${type.prefix}-$date-$time"
    }
}
