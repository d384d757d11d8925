package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.StockEntity

/** Ubah teks input pemakaian untuk satu baris stok (per lokasi), dengan kunci id baris. */
internal class UsageInputChange(
    private val stock: StockEntity,
    private val usageInputsDelegate: MutableState<Map<String, String>>
) : Function1<String, Unit> {
    override fun invoke(text: String) {
        // Builds a new map rather than mutating, so the state sees a new value; a repeated code
        // replaces its earlier entry.
        usageInputsDelegate.value = usageInputsDelegate.value + (stock.id to text)
    }
}
