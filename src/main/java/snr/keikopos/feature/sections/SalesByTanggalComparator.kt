/*
 * Orders sales detail items by tanggal, earliest first. If tanggal can be null, compareValues puts
 * null values first.
 */
package snr.keikopos.feature.sections

import snr.keikopos.feature.laporan.penjualan.SalesDetailItem

class SalesByTanggalComparator : Comparator<SalesDetailItem> {
    override fun compare(a: SalesDetailItem, b: SalesDetailItem): Int = compareValues(a.tanggal, b.tanggal)
}
