/*
 * Extension functions on PenjualanViewModel that keep the sale's customer fields in state in step
 * with the typed code, the search and add dialogs, and a repository lookup. Typing a code only
 * resets name, balance and model. addCustomerFromKodeInput then resolves the code, and it hands a
 * found customer to addSelectedCustomer. addSelectedCustomer is the only function here that sets a
 * non-null customerModel or the price type, and it starts a cart repricing when items already
 * exist.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.CustomerModel

internal fun PenjualanViewModel.onCustomerKodeChange(value: String) {
    // Returning on an unchanged value keeps a repeated identical code from wiping a customer that
    // is already loaded.
    if (value == state.customerKode) return
    // "000" or a blank code stands for the general (UMUM) customer
    if (value != "000" && !value.isBlank()) {
        // A new, non-general code clears the previous customer, so the name stays empty until
        // addSelectedCustomer fills it.
        state = state.copy(
            customerKode = value,
            customerNama = "",
            customerSaldo = 0.0,
            customerModel = null,
        )
    } else {
        state = state.copy(
            customerKode = value,
            customerNama = "UMUM",
            customerSaldo = 0.0,
            customerModel = null,
        )
    }
}

internal fun PenjualanViewModel.addCustomerFromKodeInput() {
    val kode = state.customerKode.trim()
    // A blank code does nothing here, while onCustomerKodeChange shows a blank code as UMUM.
    if (kode.isBlank()) return

    // The code is trimmed first, so " 000 " also counts as the general customer.
    if (kode == "000") {
        state = state.copy(
            customerNama = "UMUM",
            customerSaldo = 0.0,
            customerModel = null,
        )
        return
    }

    // The lookup runs on scope. A missing customer gives a warning and any exception a danger
    // toast, and in both cases the typed code stays in state.
    scope.launch {
        try {
            val customer = customerRepository.getCustomerByKode(kode)
            if (customer != null) {
                // Null repository fields get defaults, e.g. a null saldo becomes 0.0 and a null
                // nonPoint becomes 1.
                val vCustomer = CustomerModel(
                    id = customer.id,
                    kode = customer.kode,
                    nama = customer.nama,
                    alamat = customer.alamat ?: "",
                    region = customer.region ?: "",
                    telepon = customer.telepon ?: "",
                    email = customer.email ?: "",
                    saldoAwal = customer.saldoAwal ?: 0.0,
                    npwp = customer.npwp ?: "",
                    nonPoint = customer.nonPoint ?: 1,
                    registered = customer.registered ?: "",
                    updated = customer.updated ?: "",
                    createdBy = customer.createdBy ?: "",
                    saldo = customer.saldo ?: 0.0,
                    point = customer.point ?: 0.0,
                )
                addSelectedCustomer(vCustomer)
            } else {
                notify("Customer dengan kode '$kode' tidak ditemukan", ToastLevel.Warning)
            }
        } catch (e: Exception) {
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}

internal fun PenjualanViewModel.openFindCustomer() { state = state.copy(isFindCustomerVisible = true) }
internal fun PenjualanViewModel.closeFindCustomer() { state = state.copy(isFindCustomerVisible = false) }

internal fun PenjualanViewModel.openAddCustomer() { state = state.copy(isAddCustomerVisible = true) }
internal fun PenjualanViewModel.closeAddCustomer() { state = state.copy(isAddCustomerVisible = false) }

/** Sets the given customer on the current transaction and closes the customer search. */
internal fun PenjualanViewModel.addSelectedCustomer(customer: CustomerModel) {
    val newKode = customer.kode.trim()
    // A blank price type or "STANDARD" in any letter case becomes null, e.g. "standard" gives
    // null, so only other price types reach state and repricing.
    val tipeHarga = customer.tipeHarga.takeIf { !it.isNullOrBlank() && !it.equals("STANDARD", true) }
    state = state.copy(
        isFindCustomerVisible = false,
        customerKode = newKode,
        customerNama = customer.nama,
        customerSaldo = customer.saldo ?: 0.0,
        customerModel = customer,
        customerTipeHarga = tipeHarga,
        focusRequesterTarget = PenjualanState.FocusTarget.Kode,
    )
    // Kalau sudah ada item di keranjang, hitung ulang harga dengan tipe baru
    if (state.cartItems.isNotEmpty() && tipeHarga != null) {
        scope.launch { reloadCartPricing(tipeHarga) }
    }
}
