package snr.keikopos.feature.transaksi.returbeli

// Maps a list index to the key of the item at that index.
internal fun <T> returBeliHistoryListItemKey(key: (T) -> Any, items: List<T>): (Int) -> Any =
    { index -> key(items[index]) }
