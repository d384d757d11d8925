/*
 * A key or content-type function that returns null for any item.
 */
package snr.keikopos.feature.akuntansi.jurnal

object JurnalDetailNoKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
