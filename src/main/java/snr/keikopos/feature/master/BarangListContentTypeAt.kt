/*
 * Wraps a per-item content-type function so it can be looked up by list index.
 */
package snr.keikopos.feature.master

class BarangListContentTypeAt(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
