/*
 * Sorts string rows by the number in column 3, largest first; each row needs at least four cells.
 */
package snr.keikopos.feature.sections

class DescendingColumn3Comparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        val left = a[3].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        val right = b[3].replace(".", "").replace(",", "").toLongOrNull() ?: 0L
        // Passing right before left reverses the natural order: for 900 and 40, 900 comes first.
        return compareValues(right, left)
    }
}
