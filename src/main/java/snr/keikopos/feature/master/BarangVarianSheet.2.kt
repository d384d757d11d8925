package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.db.entities.BarangVarianEntity

// State getters and setters the sheet uses for its form fields, flags and
// variant list, together with the routine that loads the variants for an item
// and the routine that clears the form.
private fun getA1Expanded(a1Expanded: MutableState<Boolean>): Boolean { return a1Expanded.value }
private fun setA1Expanded(a1Expanded: MutableState<Boolean>, value: Boolean) { a1Expanded.value = value }
private fun getA2Expanded(a2Expanded: MutableState<Boolean>): Boolean { return a2Expanded.value }
private fun setA2Expanded(a2Expanded: MutableState<Boolean>, value: Boolean) { a2Expanded.value = value }
private fun getIsWideScreen(isWideScreen: State<Boolean>): Boolean { return isWideScreen.value }
// STATE VARIAN
    private fun getVarianList(varianList: MutableState<List<BarangVarianEntity>>): List<BarangVarianEntity> { return varianList.value }
    private fun setVarianList(varianList: MutableState<List<BarangVarianEntity>>, value: List<BarangVarianEntity>) { varianList.value = value }
    private fun getIsLoading(isLoading: MutableState<Boolean>): Boolean { return isLoading.value }
    private fun setIsLoading(isLoading: MutableState<Boolean>, value: Boolean) { isLoading.value = value }

    private fun getShowForm(showForm: MutableState<Boolean>): Boolean { return showForm.value }
    /**
     * Internal, unlike most setters here, so code outside this file can open or close the form.
     */
    internal fun setShowForm(showForm: MutableState<Boolean>, value: Boolean) { showForm.value = value }
    private fun getEditId(editId: MutableState<String?>): String? { return editId.value }
    internal fun setEditId(editId: MutableState<String?>, value: String?) { editId.value = value }
// FORM
private fun getFormAtribut1(formAtribut1: MutableState<String>): String { return formAtribut1.value }

internal fun setFormAtribut1(formAtribut1: MutableState<String>, value: String) { formAtribut1.value = value }
private fun getFormNilai1(formNilai1: MutableState<String>): String { return formNilai1.value }

internal fun setFormNilai1(formNilai1: MutableState<String>, value: String) { formNilai1.value = value }
private fun getFormAtribut2(formAtribut2: MutableState<String>): String { return formAtribut2.value }

internal fun setFormAtribut2(formAtribut2: MutableState<String>, value: String) { formAtribut2.value = value }
private fun getFormNilai2(formNilai2: MutableState<String>): String { return formNilai2.value }

internal fun setFormNilai2(formNilai2: MutableState<String>, value: String) { formNilai2.value = value }
private fun getFormBarcode(formBarcode: MutableState<String>): String { return formBarcode.value }

internal fun setFormBarcode(formBarcode: MutableState<String>, value: String) { formBarcode.value = value }
private fun getFormHarga(formHarga: MutableState<String>): String { return formHarga.value }

internal fun setFormHarga(formHarga: MutableState<String>, value: String) { formHarga.value = value }
private fun getFormStok(formStok: MutableState<String>): String { return formStok.value }

internal fun setFormStok(formStok: MutableState<String>, value: String) { formStok.value = value }
private fun getStatusExpanded(statusExpanded: MutableState<Boolean>): Boolean { return statusExpanded.value }

private fun setStatusExpanded(statusExpanded: MutableState<Boolean>, value: Boolean) { statusExpanded.value = value }
private fun getShowDeleteConfirmId(showDeleteConfirmId: MutableState<String?>): String? { return showDeleteConfirmId.value }
/**
 * A null id means no delete confirmation is showing; a non-null id names the variant awaiting
 * confirmation.
 */
internal fun setShowDeleteConfirmId(showDeleteConfirmId: MutableState<String?>, value: String?) { showDeleteConfirmId.value = value }
// Load failures are ignored; the loading flag is cleared either way.
private fun loadData(
        scope: CoroutineScope,
        kodeBarang: String,
        isLoading: MutableState<Boolean>,
        varianList: MutableState<List<BarangVarianEntity>>
    ) {
        // Runs on the caller's scope, so the coroutine is cancelled with that scope and no result
        // reaches the list after it ends.
        scope.launch {
            // Raised before the query so the sheet shows loading while the variants are fetched.
            setIsLoading(isLoading, true)
            try {
                // The DAO is fetched inside the try, so a failure to open the database is
                // swallowed like a failed query.
                val dao: BarangVarianDao = DatabaseHelper.getDatabase().barangVarianDao()
                // The list is replaced whole, never merged; on failure the previous list stays as
                // it was.
                setVarianList(varianList, dao.selectByBarang(kodeBarang))
            } catch (e: Exception) {
            }
            // Sits after the try/catch rather than in a finally, so it runs on success and on any
            // caught Exception, but not when the coroutine is cancelled.
            setIsLoading(isLoading, false)
        }
    }
/**
 * Returns the form to its add-new state without touching the form's visibility or the variant
 * list.
 */
private fun resetForm(
        editId: MutableState<String?>,
        formAtribut1: MutableState<String>,
        formNilai1: MutableState<String>,
        formAtribut2: MutableState<String>,
        formNilai2: MutableState<String>,
        formBarcode: MutableState<String>,
        formHarga: MutableState<String>,
        formStok: MutableState<String>
    ) {
        // Clearing editId first marks the next save as a new variant rather than an edit of the
        // last one.
        setEditId(editId, null); setFormAtribut1(formAtribut1, ""); setFormNilai1(formNilai1, "")
        setFormAtribut2(formAtribut2, ""); setFormNilai2(formNilai2, ""); setFormBarcode(formBarcode, "")
        // Price and stock are held as text, so they reset to an empty string rather than zero.
        setFormHarga(formHarga, ""); setFormStok(formStok, "")
    }
