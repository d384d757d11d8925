/*
 * Maps a list index to the content type that the given function computes for that item; an
 * out-of-range index throws.
 */
package snr.keikopos.feature.akuntansi.jurnal

internal class ItemContentTypeAt(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
