package snr.keikopos.feature.transaksi.returbeli

import java.util.UUID
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.feature.transaksi.pembelian.hitungHppByTipePpn
import snr.keikopos.feature.transaksi.returbeli.ReturBeliState.FocusTarget
import snr.keikopos.models.ReturBeliModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

class ReturBeliViewModel {

    fun selectVarian(varian: BarangVarianEntity) {
        state = state.copy(
            showVarianSheet = false,
            selectedVarianId = varian.id,
            selectedVarianLabel = buildString {
                append(varian.nilai1 ?: "")
                if (varian.nilai2 != null) append(" / ${varian.nilai2}")
            },
            inputActiveField = if (state.listMultiPrice.isNotEmpty()) FocusTarget.Satuan else FocusTarget.Qty
        )
    }

    fun dismissVarian() {
        state = state.copy(
            showVarianSheet     = false,
            listVarian          = emptyList(),
            selectedVarianId    = null,
            selectedVarianLabel = "",
        )
    }

    fun selectUnit(unit: BarangUnitEntity) {
        // A unit without its own price falls back to the item's hpp, then to 0.
        val hppUnit = unit.harga ?: (state.selectedBarang?.hpp ?: 0.0)
        state = state.copy(
            showUnitSheet = false,
            selectedUnitId = unit.id,
            selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
            inputHarga = hppUnit,
            satuan2 = state.selectedBarang?.satuan ?: "",
            inputQty = unit.stok,
            listUnit = emptyList(),
            inputActiveField = FocusTarget.Qty,
        )
    }

    fun dismissUnit() {
        state = state.copy(
            showUnitSheet     = false,
            listUnit          = emptyList(),
            selectedUnitId    = null,
            selectedUnitLabel = "",
        )
    }

    // ── Pilih barang dari dropdown / filter ───────────────────────────
    fun onBarangSelected(barang: v_BarangModel) {
        // The picker is closed first; checkBarang then loads the item by its code.
        state = state.copy(showBarangPicker = false)
        checkBarang(barang.kode)
    }

    // ── Input field changes ───────────────────────────────────────────
    fun onSatuanChange(satuan: String) {
        val model = state.selectedBarang ?: return
        if (satuan == model.satuan) {
            state = state.copy(
                satuan2    = satuan,
                konversi   = 1.0,
                inputHarga = model.hpp ?: 0.0,
            )
        } else {
            // An unknown satuan leaves the state unchanged rather than falling back to the base
            // unit.
            val mp = state.listMultiPrice.firstOrNull { it.satuan == satuan } ?: return
            val qtyKonversi = mp.qty ?: 1.0
            state = state.copy(
                satuan2    = satuan,
                konversi   = qtyKonversi,
                inputHarga = (model.hpp ?: 0.0) * qtyKonversi,
            )
        }
    }
    fun onQtyChange(value: Double) {
        state = state.copy(inputQty = value)
    }
    fun onHargaChange(value: Double) {
        state = state.copy(inputHarga = value)
    }
    fun onTipePpnChange(value: String) {
        state = state.copy(inputTipePpn = value)
    }
    fun onSupplierChange(kode: String) {
        val sup = state.listSupplier.find { it.kode == kode }
        state = state.copy(returHead = state.returHead.copy(
            kodeSupplier = kode,
            namaSupplier = sup?.nama ?: "RESERVED"
        ))
    }
    fun onLokasiChange(kode: String) {
        state = state.copy(selectedLokasi = kode)
    }

    // ── Add item ke cart ──────────────────────────────────────────────
    fun addItem() {
        val model = state.selectedBarang ?: return

        // Cek duplikat: kodeBarang + satuan2 + varianId + unitId
        val existing = state.cartItems.find {
            it.kodeBarang   == model.kode &&
                    it.satuan2      == state.satuan2 &&
                    it.varianId     == state.selectedVarianId &&
                    it.unitId       == state.selectedUnitId
        }

        if (existing != null) {
            // Merge qty ke item yang sudah ada
            val newQty   = (existing.qty ?: 0.0) + state.inputQty * state.konversi
            // The merged total reuses the stored per-smallest-unit harga; a different input price
            // for the same line is ignored.
            val newTotal = newQty * (existing.harga ?: 0.0)
            val updated  = existing.copy(qty = newQty, total = newTotal)
            state = state.copy(
                cartItems = state.cartItems.map { if (it.id == existing.id) updated else it },
            )
        } else {
            val namaVariant = buildString {
                append(model.nama ?: "")
                if (state.selectedVarianLabel.isNotBlank()) append(" (${state.selectedVarianLabel})")
                if (state.selectedUnitLabel.isNotBlank())   append(" [${state.selectedUnitLabel}]")
            }
            // hpp ex PPN sesuai tipe PPN dan tarif PPN
            val hppExPpnFinal = hitungHppByTipePpn(state.inputHarga, state.inputTipePpn, state.ppnRate)
            // Amounts are stored per smallest unit: price and ex-PPN cost are divided by konversi,
            // qty is multiplied by it. Example: input price 24000 per box of konversi 12 gives
            // harga 2000 and qty 2 box gives qty 24.
            val newItem = ReturBeliModel(
                id          = UUID.randomUUID().toString(),
                noTrx       = state.returHead.noTrx,
                tanggal     = DateTimeUtils.getCurrentDateTimeString(),
                nourut      = state.cartItems.size + 1,
                kodeBarang  = model.kode,
                namaBarang  = namaVariant,
                qty         = state.inputQty * state.konversi,
                satuan      = model.satuan,
                satuan2     = state.satuan2,
                konversi    = state.konversi,
                harga       = state.inputHarga / state.konversi,    // harga per satuan terkecil
                hppExPpn    = hppExPpnFinal / state.konversi,       // hpp ex ppn per satuan terkecil
                total       = state.inputHarga * state.inputQty,    // total = harga input × qty display
                kodeLokasi  = state.selectedLokasi,
                varianId    = state.selectedVarianId,
                unitId      = state.selectedUnitId,
                bkp         = model.bkp,
            )
            state = state.copy(cartItems = state.cartItems + newItem)
        }

        // Input is cleared only after the cart is updated, because both branches read the current
        // input fields.
        resetInput()
        refreshPaymentFields()
        updateFocusTarget(FocusTarget.Barcode)
    }

    fun addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
        items.forEach { (_, pair) ->
            val barang = pair.first
            // Quantities below 1, including zero or negative, are raised to 1 so each picked item
            // adds at least one unit.
            val qty = pair.second.coerceAtLeast(1.0)
            val harga = barang.hpp ?: 0.0
            // Only plain lines without variant or unit merge here, and the satuan is not compared,
            // so a plain line in a larger satuan also takes this qty.
            val existing = state.cartItems.find { it.kodeBarang == barang.kode && it.varianId == null && it.unitId == null }
            if (existing != null) {
                val newQty = (existing.qty ?: 0.0) + qty
                // The total is recomputed from the current hpp, replacing the line's earlier
                // price.
                val updated = existing.copy(qty = newQty, total = newQty * harga)
                state = state.copy(cartItems = state.cartItems.map { if (it.id == existing.id) updated else it })
            } else {
                val item = ReturBeliModel(
                    id = UUID.randomUUID().toString(),
                    noTrx = state.returHead.noTrx,
                    tanggal = DateTimeUtils.getCurrentDateTimeString(),
                    nourut = state.cartItems.size + 1,
                    kodeBarang = barang.kode,
                    namaBarang = barang.nama ?: barang.kode,
                    qty = qty,
                    satuan = barang.satuan,
                    satuan2 = barang.satuan,
                    konversi = 1.0,
                    harga = harga,
                    total = harga * qty,
                    kodeLokasi = state.selectedLokasi,
                    varianId = null,
                    unitId = null,
                    bkp = barang.bkp,
                )
                state = state.copy(cartItems = state.cartItems + item)
            }
        }
        refreshPaymentFields()
        updateFocusTarget(FocusTarget.Barcode)
    }


}
