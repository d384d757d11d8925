package snr.keikopos.feature.transaksi.resto.ui

// Maps a list index to the key of the item at that position.
class MejaBarItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException; callers must pass indices from the
     * same list.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
