/*
 * Sorts rows by column 1 text in reverse case-sensitive order, so "b" precedes "a".
 */
package snr.keikopos.feature.sections

class DescendingTextColumn1Comparator : Comparator<List<String>> {
    override fun compare(a: List<String>, b: List<String>): Int {
        return compareValues(b[1], a[1])
    }
}
