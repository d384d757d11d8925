package snr.keikopos.feature.transaksi.returbeli

// Maps a list index to the content type of the item at that index.
internal fun <T> returBeliHistoryListContentType(contentType: (T) -> Any?, items: List<T>): (Int) -> Any? =
    { index -> contentType(items[index]) }
