/*
 * Copies an existing table into the shared form state and opens the form, so a later save reuses
 * its id.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.MejaEntity

class MejaEditRowAction(
    private val meja: MejaEntity,
    private val editItem: MutableState<MejaEntity?>,
    private val formNomor: MutableState<String>,
    private val formNama: MutableState<String>,
    private val formKapasitas: MutableState<String>,
    private val formLokasi: MutableState<String>,
    private val showForm: MutableState<Boolean>,
) {
    operator fun invoke() {
        editItem.value = meja
        formNomor.value = meja.nomor
        formNama.value = meja.nama ?: ""
        formKapasitas.value = meja.kapasitas.toString()
        // A null location falls back to INDOOR, the same default the save action restores.
        formLokasi.value = meja.lokasi ?: "INDOOR"
        showForm.value = true
    }
}
