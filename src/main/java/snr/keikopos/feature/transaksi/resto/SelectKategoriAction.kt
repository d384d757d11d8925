/*
 * A no-argument callback that stores its fixed kat value into the selectedKategori state.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.MutableState

internal class SelectKategoriAction(
    private val kat: String,
    private val selectedKategori: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        selectedKategori.value = kat
    }
}
