/*
 * Creates a new active customer type from the name typed in the dialog and stores it. It then
 * reloads the active types into state and adds a price entry for the new type, starting from the
 * item's base price. Finally it clears and closes the dialog and confirms with a snackbar.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import java.util.UUID
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.models.BarangModel

suspend fun addCustomerType(
    snackbarHostState: SnackbarHostState,
    newTypeName: MutableState<String>,
    customerTypes: MutableState<List<CustomerTypeEntity>>,
    showAdditionalPrices: MutableState<Boolean>,
    additionalPrices: MutableState<Map<String, Double>>,
    barang: MutableState<BarangModel>,
    showAddTypeDialog: MutableState<Boolean>
) {
    try {
        val db = DatabaseHelper.database
        // On an empty list maxOfOrNull gives null, so the first type gets sortOrder 1; with
        // existing orders 1 and 3 the new one gets 4.
        val maxSortOrder = customerTypes.value.maxOfOrNull { it.sortOrder } ?: 0
        // new types are active and placed after the existing ones
        val newType = CustomerTypeEntity(
            id = UUID.randomUUID().toString(),
            nama = newTypeName.value.trim(),
            diskonPersen = 0,
            sortOrder = maxSortOrder + 1,
            1,
            System.currentTimeMillis(),
            0,
            0
        )
        // If the upsert or the reload throws, none of the state changes below run, so the dialog
        // stays open and the typed name is kept.
        db.customerTypeDao().upsert(newType)

        val types = db.customerTypeDao().selectAllActive()
        customerTypes.value = types

        showAdditionalPrices.value = true
        // The key is the trimmed name, which saveBarang later matches against the type's nama; the
        // price starts at harga, or 0.0 when it is null, and replaces any entry with the same
        // name.
        additionalPrices.value = additionalPrices.value + (newTypeName.value.trim() to (barang.value.harga ?: 0.0))
        newTypeName.value = ""
        showAddTypeDialog.value = false
        snackbarHostState.showSnackbar("Tipe '${newType.nama}' berhasil ditambahkan")
    } catch (e: Exception) {
        println("Error adding customer type: ${e.message}")
        snackbarHostState.showSnackbar("Gagal menambah tipe: ${e.message}")
    }
}
