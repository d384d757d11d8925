package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.MutableState

internal fun syncHargaCustomerInputs(
    state: PembelianState,
    inputs: MutableState<Map<String, String>>
) {
    // Zero becomes an empty field; whole numbers are shown without a decimal part
    val mapped = state.newHargaCustomerMap.mapValues { (_, value) ->
        val d = value
        when {
            d == 0.0 -> ""
            // Whole values drop the decimal part, so 5000.0 shows as "5000"; others such as 12.5
            // keep Double's own text.
            d == d.toLong().toDouble() -> d.toLong().toString()
            else -> d.toString()
        }
    }
    // The map keys are kept; only the values are turned into display text.
    updateHargaCustomerInputs(inputs, mapped)
}
