/*
 * A key function that ignores its argument and always returns null.
 */
package snr.keikopos.feature.master

object BarangListNullKey : Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
