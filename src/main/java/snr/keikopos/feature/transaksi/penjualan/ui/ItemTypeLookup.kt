package snr.keikopos.feature.transaksi.penjualan.ui

class ItemTypeLookup(
    private val items: List<Any?>
) : (Int) -> Any? {
    // Every item has the same (null) content type; the item is only read.
    override fun invoke(index: Int): Any? {
        // Reading still throws for an index outside the list.
        items[index]
        return null
    }
}
