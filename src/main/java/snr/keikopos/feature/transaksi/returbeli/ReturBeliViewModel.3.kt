package snr.keikopos.feature.transaksi.returbeli

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.toModel
import snr.keikopos.models.v_BarangModel

class ReturBeliViewModel(private val scope: CoroutineScope) {

    // Looks a barang up by kode, multi-price barcode, varian barcode, batch number or unit barcode,
    // then fills the input fields of the state.
    fun checkBarang(kode: String?) {
        val searchKode = kode ?: state.inputKodeBrg
        // A blank key never hits the repository; the search dialog opens instead, and a null
        // argument falls back to the typed kode.
        if (searchKode.isBlank()) { openFindBarang(); return }
        scope.launch {
            try {
                // Exact kode barang
                var barang: v_BarangModel? = barangRepository.getVBarangByKodeAndLokasi(searchKode, state.selectedLokasi)
                var multiPriceSatuan: String = ""
                if (barang == null) {
                    // Barcode multi-price
                    val listByBarcode = barangRepository.getMultiPriceByBarcode(searchKode)
                    if (listByBarcode.isNotEmpty()) {
                        // Only the first multi-price row is used when several share a barcode; its
                        // satuan overrides the base satuan below.
                        val mp = listByBarcode.first()
                        barang = barangRepository.getVBarangByKodeAndLokasi(mp.kode ?: "", state.selectedLokasi)
                        multiPriceSatuan = mp.satuan ?: ""
                    }
                }
                // Barcode varian
                var matchedVarian: BarangVarianEntity? = null
                // Each fallback runs only while barang is still null, so the first match wins in
                // this order: kode, multi-price barcode, varian barcode, batch number, unit
                // barcode.
                if (barang == null) {
                    // A DAO failure here counts as "no varian match" and lets the lookup continue
                    // instead of ending in the outer catch.
                    matchedVarian = try { DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode) } catch (e: Exception) { null }
                    if (matchedVarian != null) {
                        barang = barangRepository.getVBarangByKodeAndLokasi(matchedVarian.kodeBarang, state.selectedLokasi)
                    }
                }
                // nobatch lookup
                if (barang == null) {
                    try {
                        val batchEntity = DatabaseHelper.database.batchStockDao().selectByNoBatch(searchKode)
                        if (batchEntity != null) {
                            barang = barangRepository.getVBarangByKodeAndLokasi(batchEntity.kodeBarang, state.selectedLokasi)
                        }
                    } catch (e: Exception) { }
                }
                // Barcode unit serial
                var matchedUnit: BarangUnitEntity? = null
                if (barang == null) {
                    matchedUnit = try {
                        DatabaseHelper.database.barangUnitDao().selectByBarcode(searchKode)
                    } catch (e: Exception) { null }
                    if (matchedUnit != null) {
                        barang = barangRepository.getVBarangByKodeAndLokasi(matchedUnit.kodeBarang, state.selectedLokasi)
                    }
                }
                // Nothing found
                if (barang == null) {
                    state = state.copy(
                        message = "Barang tidak ditemukan",
                        toastLevel = ToastLevel.Warning
                    )
                    openFindBarang()
                    return@launch
                }
                // Populate
                val barangModel = barang.toModel()
                val satuan = if (multiPriceSatuan.isNotBlank()) multiPriceSatuan else barang.satuan ?: ""
                val newList = barangRepository.getMultiPriceByBarang(barang.kode)

                val konversi: Double
                val harga: Double
                // For a non-base satuan the price scales by that satuan's qty, e.g. hpp 2000 with
                // qty 12 gives harga 24000 and konversi 12; a missing row or null qty falls back
                // to 1.0.
                if (satuan != barang.satuan) {
                    val mp = newList.find { it.satuan == satuan }
                    val qtyMulti = if (mp != null) mp.qty ?: 1.0 else 1.0
                    konversi = qtyMulti; harga = (barang.hpp ?: 0.0) * qtyMulti
                } else {
                    konversi = 1.0; harga = barang.hpp ?: 0.0
                }

                // Unit barcode — auto-add
                if (matchedUnit != null) {
                    val unitHarga = matchedUnit.harga ?: (barang.hpp ?: 0.0)
                    state = state.copy(
                        kode = barang.kode, qty = 1.0,
                        harga = unitHarga,
                        barang = barangModel,
                        unitId = matchedUnit.id,
                        unitNama = matchedUnit.nama ?: matchedUnit.barcode ?: ""
                    )
                    addItem(); return@launch
                }

                // Unit selection modal
                val units = try {
                    DatabaseHelper.database.barangUnitDao().selectByBarangAndStatus(barang.kode, "TERSEDIA")
                } catch (e: Exception) { emptyList() }
                if (units.isNotEmpty()) {
                    state = state.copy(
                        kode = barang.kode, harga = harga, barang = barangModel,
                        focusTarget = FocusTarget.Barcode, showUnitList = true, unitList = units,
                        unitId = null, unitNama = ""
                    )
                    return@launch
                }

                // Varian flow
                val varians = try { DatabaseHelper.database.barangVarianDao().selectByBarang(barang.kode) } catch (e: Exception) { emptyList() }
                // A varian already matched by barcode needs no further choice, so hasVarian is set
                // only when varians exist and none was scanned.
                val hasVarian = varians.isNotEmpty() && matchedVarian == null
                val vId = matchedVarian?.id
                // Label is nilai1, plus " / nilai2" when nilai2 is present, e.g. "Merah / XL".
                val vLabel = if (matchedVarian != null) "${matchedVarian.nilai1 ?: ""}${if (matchedVarian.nilai2 != null) " / ${matchedVarian.nilai2}" else ""}" else ""

                state = state.copy(
                    kode = barang.kode, qty = 1.0, harga = harga,
                    konversi = konversi, satuan = satuan,
                    barang = barangModel,
                    multiPriceList = newList,
                    hasVarian = hasVarian,
                    varianList = if (varians.isNotEmpty()) varians else emptyList(),
                    varianId = vId, varianLabel = vLabel,
                    focusTarget = when {
                        varians.isNotEmpty() -> FocusTarget.Barcode
                        newList.isEmpty() -> FocusTarget.Qty
                        else -> FocusTarget.Satuan
                    }
                )
            } catch (e: Exception) {
                // Any other failure is shown as a Danger toast; the state fields are left as they
                // were before the lookup.
                state = state.copy(
                    message = "Error: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

}
