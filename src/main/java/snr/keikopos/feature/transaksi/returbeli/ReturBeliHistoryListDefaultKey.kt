package snr.keikopos.feature.transaksi.returbeli

// Default content type for the history list items: none.
internal val returBeliHistoryListDefaultContentType: (Any?) -> Any? = { null }
