/*
 * Wraps a per-item key selector as an index-based key lookup over a fixed item list.
 */
package snr.keikopos.feature.sections

private class TransaksiMenuGridKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
