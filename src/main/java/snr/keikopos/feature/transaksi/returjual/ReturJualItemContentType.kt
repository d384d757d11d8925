/*
 * Maps a list index to the content type computed for that element.
 */
package snr.keikopos.feature.transaksi.returjual

class ReturJualItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * An index outside items throws.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
