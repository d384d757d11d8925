/*
 * A single shared function that returns null for any argument, null included.
 */
package snr.keikopos.feature.transaksi.returjual

object ReturJualNullContentType : kotlin.jvm.functions.Function1<Any?, Nothing?> {
    override fun invoke(it: Any?): Nothing? = null
}
