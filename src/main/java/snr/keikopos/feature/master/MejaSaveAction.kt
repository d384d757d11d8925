/*
 * Builds a table entity from the form fields, upserts it, reloads the data, then closes the form
 * and resets it to defaults.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.dao.MejaDao
import snr.keikopos.db.entities.MejaEntity

class MejaSaveAction(
    private val mejaDao: MejaDao,
    private val loadData: suspend () -> Unit,
    private val editItem: MutableState<MejaEntity?>,
    private val formNomor: MutableState<String>,
    private val formNama: MutableState<String>,
    private val formKapasitas: MutableState<String>,
    private val formLokasi: MutableState<String>,
    private val showForm: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        // Editing keeps the existing id; otherwise the new id is an MJ- prefix plus a random UUID.
        val id = editItem.value?.id ?: "MJ-${UUID.randomUUID()}"
        // An unparsable capacity such as "abc" or an empty field becomes 4, status carries over
        // when editing or else is KOSONG, and createdAt is always the current time.
        val meja = MejaEntity(
            id = id,
            nomor = formNomor.value.trim(),
            nama = formNama.value.trim(),
            kapasitas = formKapasitas.value.toIntOrNull() ?: 4,
            lokasi = formLokasi.value,
            status = editItem.value?.status ?: "KOSONG",
            createdAt = System.currentTimeMillis(),
        )
        mejaDao.upsert(meja)
        loadData()
        // Close the form and reset its fields to their defaults.
        showForm.value = false
        editItem.value = null
        formNomor.value = ""
        formNama.value = ""
        formKapasitas.value = "4"
        formLokasi.value = "INDOOR"
    }
}
