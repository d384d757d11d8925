/*
 * A function object that returns a null key for any item.
 */
package snr.keikopos.feature.akuntansi.jurnal

internal object DefaultItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}
