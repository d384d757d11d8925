package snr.keikopos.feature.transaksi.resto.ui

// Maps a list index to the content type of the item at that position.
class MejaBarItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    /**
     * Uses the same items list as the key mapper, so both lookups resolve the same element for a
     * given index.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
