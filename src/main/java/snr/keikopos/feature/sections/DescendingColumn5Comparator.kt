/*
 * Sorts string rows by the number in column 5, largest first; dots and commas are ignored before
 * parsing.
 */
package snr.keikopos.feature.sections

class DescendingColumn5Comparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        // An empty or non-numeric cell becomes 0, so it sorts after every positive value.
        val left = a[5].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        val right = b[5].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        return compareValues(right, left)
    }
}
