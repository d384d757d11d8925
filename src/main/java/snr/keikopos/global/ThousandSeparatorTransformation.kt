/*
 * Works as a Compose VisualTransformation. filter builds the grouped display text together with an
 * offset mapping, so the cursor and selection land on the matching digit in both texts. Dots go
 * only into the integer part; the sign, the comma and the decimals are copied unchanged. equals
 * and hashCode make every instance equal, so a new instance created on recomposition does not
 * count as a changed transformation.
 */
package snr.keikopos.global

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/**
 * Shows a plain number field text ("1250000,5") with thousand dots ("1.250.000,5"); the stored
 * text is unchanged. Text holding anything but digits, one leading '-' and one ',' (for example
 * an already grouped "1.250") is shown as it is.
 */
class ThousandSeparatorTransformation : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        val body = raw.removePrefix("-")
        val intPart = body.substringBefore(',')
        val isPlainNumber = intPart.all { it.isDigit() } &&
            body.count { it == ',' } <= 1 && body.substringAfter(',', "").all { it.isDigit() }
        // Three or fewer integer digits need no dot, so the text and the identity mapping are
        // returned as they are.
        if (!isPlainNumber || intPart.length <= 3) return TransformedText(text, OffsetMapping.Identity)

        val sign = raw.length - body.length // 0 or 1
        val firstGroup = intPart.length % 3
        // Number of dots inserted before original offset i (within the integer part).
        fun dotsBefore(i: Int): Int {
            val digitsBefore = (i - sign).coerceIn(0, intPart.length)
            if (digitsBefore == 0) return 0
            val lead = if (firstGroup == 0) 3 else firstGroup
            // After the leading group, a dot falls every three digits. For 1250000 the lead is 1,
            // so offset 5 gives (5−1−1)/3+1 = 2. The original position 12500|00 therefore maps to
            // 1.250.0|00, which is transformed offset 7.
            return if (digitsBefore <= lead) 0 else (digitsBefore - lead - 1) / 3 + 1
        }
        val totalDots = dotsBefore(sign + intPart.length)
        val out = StringBuilder()
        out.append(raw, 0, sign)
        intPart.forEachIndexed { i, c ->
            if (i > 0 && (intPart.length - i) % 3 == 0) out.append('.')
            out.append(c)
        }
        out.append(body, intPart.length, body.length)

        val mapping = object : OffsetMapping {
            override fun originalToTransformed(offset: Int): Int =
                if (offset <= sign + intPart.length) offset + dotsBefore(offset) else offset + totalDots

            override fun transformedToOriginal(offset: Int): Int {
                var original = 0
                // The inverse is found by linear search: it advances while the next original
                // offset still maps at or before the given position. A cursor placed just after a
                // dot therefore maps back to the digit before that dot.
                while (original < raw.length && originalToTransformed(original + 1) <= offset) original++
                return original.coerceIn(0, raw.length)
            }
        }
        return TransformedText(AnnotatedString(out.toString()), mapping)
    }

    override fun equals(other: Any?): Boolean = other is ThousandSeparatorTransformation

    override fun hashCode(): Int = ThousandSeparatorTransformation::class.hashCode()
}
