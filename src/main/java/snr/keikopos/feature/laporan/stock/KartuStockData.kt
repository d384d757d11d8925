package snr.keikopos.feature.laporan.stock

import snr.keikopos.feature.laporan.html_builder.StockCardRow

// ── Data class untuk Kartu Stock ──────────────────────────────────────────────────────────────

data class KartuStockData(
    val rows    : List<StockCardRow>,
    val stokAwal: Double,
)
