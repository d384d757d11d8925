package snr.keikopos.global

import snr.keikopos.models.BarangMultiPriceModel

/**
 * Unit choices of an item for a dropdown: the main unit [primary] first, then each other unit of
 * [multiPrices] once. Returns (labels, values) of equal length: values are the unit names, labels
 * add the content of a multi-unit, e.g. "DUS (isi 12)".
 */
fun buildSatuanDropdownOptions(
    primary: String?,
    multiPrices: List<BarangMultiPriceModel>,
): Pair<List<String>, List<String>> {
    val labels = mutableListOf<String>()
    val values = mutableListOf<String>()
    val seen = mutableSetOf<String>()
    primary?.trim()?.takeIf { it.isNotEmpty() }?.let {
        labels += it
        values += it
        seen += it.lowercase()
    }
    multiPrices.forEach { mp ->
        val satuan = mp.satuan?.trim().orEmpty()
        if (satuan.isEmpty() || !seen.add(satuan.lowercase())) return@forEach
        labels += if (mp.qty != 1.0) "$satuan (isi ${formatNumber(mp.qty)})" else satuan
        values += satuan
    }
    return labels to values
}
