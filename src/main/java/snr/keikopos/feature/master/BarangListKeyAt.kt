/*
 * Wraps a per-item key function so it can be looked up by list index.
 */
package snr.keikopos.feature.master

class BarangListKeyAt(
    val key: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
