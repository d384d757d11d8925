/*
 * Opens the edit dialog for one cart line. It loads the item's master record and multi-price units
 * for the selected location, converts the stored qty and price into the line's own unit, and
 * writes every edit field, the variant list and the unit choices into state in one copy. It runs
 * in a coroutine on scope, and errors become a Danger toast.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.JualDetailModel

/**
 * Buka modul edit untuk baris cart tertentu.
 * Konversi qty/harga ke satuan pilihan user saat itu; sertakan multi-price
 * (termasuk base unit sintetik kalau belum ada di multi).
 */
internal fun PenjualanViewModel.openEditItem(
    item: JualDetailModel,
    index: Int
) {
    scope.launch {
        try {
            // Cari master + multiprice untuk konversi
            val master = barangRepository
                .getVBarangByKodeAndLokasi(item.kodeBarang ?: "", state.selectedLokasi)
            val allPrices = barangRepository
                .getMultiPriceByBarang(item.kodeBarang ?: "")
                .toMutableList()
            if (master != null) {
                val baseSat = master.satuan?.takeIf { it.isNotBlank() }
                // Adds the master's base unit at the front, with qty 1.0 and the master price,
                // only when no multi-price row already uses it, so the unit list never holds it
                // twice.
                if (baseSat != null && allPrices.none { it.satuan == baseSat }) {
                    allPrices.add(0, BarangMultiPriceModel(
                        id = "BASE-${item.kodeBarang}", satuan = baseSat, kode = item.kodeBarang ?: "",
                        qty = 1.0, harga = master.harga, hargaGab = master.harga, postdate = ""
                    ))
                }
            }
            // A null konversi counts as 1.0. Example: qty 24 with konversi 12 shows 2, and harga
            // 1000 shows 12000.
            val konv = item.konversi ?: 1.0
            val qtyDisp = formatInputNumber((item.qty ?: 0.0) / konv)
            val hargaDisp = formatInputNumber((item.harga ?: 0.0) * konv)
            val discDisp = formatInputNumber(item.subDiscount ?: 0.0)

            state = state.copy(
                isEditItemVisible   = true,
                editItemIndex       = index,
                editSatuanInput     = item.satuan ?: "",
                editHargaInput      = hargaDisp,
                editDiscountInput   = discDisp,
                editQtyInput        = qtyDisp,
                editLokasiInput     = item.lokasi ?: "",

                editVarianId        = item.varianId,
                editVarianList      = try {
                    // A failed variant lookup gives an empty list instead of stopping the whole
                    // edit.
                    DatabaseHelper.database.barangVarianDao()
                        .selectByBarang(item.kodeBarang ?: "")
                } catch (ve: Exception) { emptyList() },
                availableSatuan     = allPrices
            )
        } catch (e: Exception) {
            // Any earlier failure skips the state copy, so the dialog stays closed.
            notify("Error: ${e.message}", ToastLevel.Danger)
        }
    }
}
