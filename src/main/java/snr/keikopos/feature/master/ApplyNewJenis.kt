/*
 * Waits for the master lists to reload, then sets the item's jenis to the new jenis kode and
 * closes the add-jenis form.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel

suspend fun applyNewJenis(
    loadMasters: suspend () -> Unit,
    newJenis: JenisModel,
    closeAddJenis: () -> Unit,
    barang: MutableState<BarangModel>
) {
    loadMasters()
    // auto select created jenis code
    barang.value = barang.value.copy(jenis = newJenis.kode)
    closeAddJenis()
}
