/*
 * Wraps a per-item content-type selector as an index-based lookup over a fixed item list.
 */
package snr.keikopos.feature.sections

private class TransaksiMenuGridContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
