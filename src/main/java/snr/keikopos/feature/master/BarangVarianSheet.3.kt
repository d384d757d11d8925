package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.syncStockFromVariants
import snr.keikopos.db.entities.BarangVarianEntity

// Validates the variant form, rejects a new barcode already registered as a multi-price item,
// stores the variant, syncs stock (failures there are ignored) and reports the result.
private fun save(
    scope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    kodeBarang: String,
    formNilai1: MutableState<String>,
    formBarcode: MutableState<String>,
    editId: MutableState<String?>,
    formNilai2: MutableState<String>,
    formAtribut1: MutableState<String>,
    formAtribut2: MutableState<String>,
    formStok: MutableState<String>,
    formHarga: MutableState<String>,
    isLoading: MutableState<Boolean>,
    varianList: MutableState<List<BarangVarianEntity>>,
    showForm: MutableState<Boolean>
) {
    scope.launch {
        if (formNilai1.value.isBlank()) {
            snackbarHostState.showSnackbar("Nilai atribut 1 harus diisi"); return@launch
        }

        // cek apakah barcode varian sudah terdaftar di barang_multi_price
        // kecuali barcode milik varian yang sedang diedit
        val barcodeBaru = formBarcode.value.takeIf { it.isNotBlank() }
        // The multi-price barcode check runs only when adding; an edit keeps its barcode without
        // being checked again.
        if (barcodeBaru != null && editId.value == null) { // hanya tolak barcode duplikat saat TAMBAH baru
            try {
                val db = snr.keikopos.db.DatabaseHelper.database
                val dupMulti = db.barangMultiPriceDao().selectByBarcode(barcodeBaru).firstOrNull()
                if (dupMulti != null) {
                    snackbarHostState.showSnackbar(
                        "Barcode '$barcodeBaru' sudah terdaftar sebagai MultiPrice untuk ${dupMulti.kode}"
                    )
                    return@launch
                }
            } catch (_: Exception) { }
        }

        val now = System.currentTimeMillis()
        // A new variant's id is built from the item code and both attribute values, e.g.
        // "BRG1_Merah_XL", so adding the same pair again upserts over the existing variant instead
        // of creating a second one.
        val id = editId.value
            ?: "${kodeBarang}_${formNilai1.value}_${formNilai2.value}"

        // The two unnamed nulls and the 0.0 are positional arguments; their meaning depends on the
        // constructor's parameter order, so keep that order when changing the entity.
        val entity = BarangVarianEntity(
            id            = id,
            kodeBarang    = kodeBarang,
            barcode       = barcodeBaru,
            atribut1      = formAtribut1.value.takeIf { it.isNotBlank() },
            nilaiAtribut1 = formNilai1.value.takeIf { it.isNotBlank() },
            atribut2      = formAtribut2.value.takeIf { it.isNotBlank() },
            nilaiAtribut2 = formNilai2.value.takeIf { it.isNotBlank() },
            null,
            null,
            stokQty       = formStok.value.toDoubleOrNull() ?: 0.0,
            0.0,
            hargaJual     = formHarga.value.toDoubleOrNull(),
            updatedAt     = now
        )

        // Stock sync failures are swallowed so a saved variant still reports success, but an
        // upsert failure skips the reload and form reset and shows the error.
        try {
            snr.keikopos.db.DatabaseHelper.database.barangVarianDao().upsert(entity)
            try {
                syncStockFromVariants(kodeBarang, snr.keikopos.db.DatabaseHelper.database.stockDao())
            } catch (_: Exception) { }
            loadData(scope, kodeBarang, isLoading, varianList)
            resetForm(editId, formAtribut1, formNilai1, formAtribut2, formNilai2,
                formBarcode, formHarga, formStok)
            showForm.value = false
            snackbarHostState.showSnackbar("Varian disimpan")
        } catch (e: Exception) {
            snackbarHostState.showSnackbar("Gagal: ${e.message}")
        }
    }
}
