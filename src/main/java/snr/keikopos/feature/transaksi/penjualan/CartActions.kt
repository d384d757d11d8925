/*
 * Extension functions on PenjualanViewModel that build, merge, edit and remove the sales cart's
 * JualDetailModel lines. They also log price edits and removals to the Jual_Void audit table. Each
 * step replaces the immutable state with state.copy, so later steps always read the state written
 * by earlier ones. Selecting a variant or unit either adds the line at once through addItemToCart
 * and addSelectedBarang, or moves focus to the next field still needing input. Editing runs
 * openEditItem, then the onEdit*Change handlers, then saveEditItem or closeEditItem, keyed by
 * editItemIndex. Database reads use runBlocking on the calling thread; audit writes are launched
 * in scope and never block the cart update.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlin.math.abs
import kotlin.math.round
import kotlin.time.Clock
import snr.keikopos.getPlatform
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/**
 * Entry point for adding the active barang; does nothing when no barang is active.
 */
fun PenjualanViewModel.addItemToCart() {
    val barang = state.activeBarang ?: return
    // BOM ekspansi: jika barang memiliki komponen, tambah komponen ke cart (bukan finished good)
    try {
        // runBlocking blocks the caller until the BOM rows are read.
        val bomItems = kotlinx.coroutines.runBlocking {
            DatabaseHelper.database.billOfMaterialsDao().selectByProduk(barang.kode)
        }.filter { it.tipeBom == "KOMPONEN" && (it.isDeleted == 0) }
        if (bomItems.isNotEmpty()) {
            // Falls back to 1.0 when qtyInput does not parse as a plain number.
            val baseQty = state.qtyInput.toDoubleOrNull() ?: 1.0
            for (bom in bomItems) {
                val kompBarang = kotlinx.coroutines.runBlocking {
                    barangRepository.getVBarangByKodeAndLokasi(bom.kodeBahan, state.selectedLokasi)
                }
                if (kompBarang != null) {
                    // addSelectedBarang reads qtyInput and then resets it to "1", so it must be
                    // set again before each component. Example: base qty 2 and a BOM qty of 3 give
                    // qtyInput "6.0".
                    state = state.copy(qtyInput = (baseQty * bom.qty).toString())
                    addSelectedBarang(kompBarang)
                }
            }
            // Restores the default qty and returns, so the finished good itself is never added
            // when it has components.
            state = state.copy(qtyInput = "1")
            return
        }
    } catch (_: Exception) { /* BOM check non-critical */ }
    addSelectedBarang(barang)
}

/**
 * Stores the chosen variant and decides between auto-adding the item and focusing the next input.
 * The label is nilai1, plus " / nilai2" when that value exists.
 */
fun PenjualanViewModel.selectVarian(varian: BarangVarianEntity) {
    state = state.copy(
        showVarianSelector = false,
        selectedVarianId = varian.id,
        selectedVarianLabel = buildString {
            append(varian.nilai1 ?: "")
            varian.nilai2?.let { append(" / $it") }
        }
    )
    val multiPrices = state.availableSatuan
    // Without auto satuan, the satuan is cleared so that the user must pick one from the available
    // multi-price rows.
    if (!state.autoSatuan && multiPrices.isNotEmpty()) {
        state = state.copy(selectedSatuan = "")
    }
    // Auto-adds only when every field can be skipped: qty is auto, the satuan is single or auto,
    // the price is neither manual nor a flexible choice, and the discount is auto.
    if (state.autoQty && (multiPrices.size <= 1 || state.autoSatuan) && !state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty()) && state.autoDisc) {
        addItemToCart()
    } else if (multiPrices.isNotEmpty() && state.selectedSatuan.isBlank() || !state.autoQty) {
        state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Qty)
    } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
        if (!state.autoDisc) {
            state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Disc)
        } else {
            addItemToCart()
        }
    } else {
        state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Harga)
    }
}

/**
 * Clears the variant choice, so a later add matches and stores lines with varianId null.
 */
fun PenjualanViewModel.dismissVarian() {
    state = state.copy(
        showVarianSelector = false,
        varianOptions = emptyList(),
        selectedVarianId = null,
        selectedVarianLabel = ""
    )
}

/**
 * The unit's own harga wins, then the barang's harga, then 0.0; qtyInput is prefilled from the
 * unit's stok.
 */
fun PenjualanViewModel.selectUnit(unit: BarangUnitEntity) {
    val barang = state.activeBarang
    val unitHarga = unit.harga ?: (barang?.harga ?: 0.0)
    val multiPrices = state.availableSatuan

    // Without an active barang, no price options are offered and the default label is empty.
    val (unitHargaOptions, unitHargaDefaultLabel) = if (barang != null) {
        resolveHargaOptions(barang, multiPrices, unitHarga)
    } else Pair(emptyList(), "")

    state = state.copy(
        selectedUnitId = unit.id,
        selectedUnitLabel = unit.nama ?: unit.barcode ?: "",
        qtyInput = formatInputNumber(unit.stok),
        hargaInput = formatInputNumber(unitHarga),
        showUnitSelector = false,
        unitOptions = emptyList(),
        availableHargaOptions = unitHargaOptions,
        selectedHargaLabel = unitHargaDefaultLabel
    )

    // Auto-add logic: konsisten dengan selectVarian
    if (state.autoQty && (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) && state.autoDisc) {
        // Unlike selectVarian, this auto-add check ignores the number of satuan options.
        addItemToCart()
    } else if (!state.autoQty) {
        state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Qty)
    } else if (!state.manualPrice && (!state.flexiblePrice || state.availableHargaOptions.isEmpty())) {
        addItemToCart()
    } else {
        state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Harga)
    }
}

/**
 * Adds one separate line per selected unit without merging into existing lines, then clears the
 * item inputs.
 */
fun PenjualanViewModel.selectMultipleUnits(units: List<BarangUnitEntity>) {
    val barang = state.activeBarang ?: return
    val now = DateTimeUtils.getCurrentDateTimeString()
    
    val newCart = state.cartItems.toMutableList()
    
    for (unit in units) {
        val unitHarga = unit.harga ?: (barang.harga ?: 0.0)
        // Qty comes from the unit's stok with a floor of 1; for example, stok 0.5 becomes 1.0.
        val qty = unit.stok.coerceAtLeast(1.0)
        val subTotal = unitHarga * qty
        val subHpp = (barang.hpp ?: 0.0) * qty
        
        // Key and nomor both use the cart size before the add. With 3 lines already present, the
        // new line gets "<noTrx>-4" and nomor 4.
        val subTrx = "${state.noTrx}-${newCart.size + 1}"
        newCart.add(JualDetailModel(
            uniqueKey = subTrx,
            noTransaksi = state.noTrx,
            tanggal = now,
            nomor = newCart.size + 1,
            jenis = barang.jenis,
            kodeBarang = barang.kode,
            namaBarang = buildString {
                // The name falls back to the code, and the unit's name or barcode is appended in
                // brackets when it is not blank.
                append(barang.nama ?: barang.kode)
                val label = unit.nama ?: unit.barcode ?: ""
                if (label.isNotBlank()) append(" [$label]")
            },
            hpp = barang.hpp,
            harga = unitHarga,
            discount = 0.0,
            qty = qty,
            satuan = barang.satuan,
            subHpp = round(subHpp * 100.0) / 100.0,
            subTotal = round(subTotal * 100.0) / 100.0,
            subDiscount = 0.0,
            bkp = barang.bkp,
            pointEnabled = barang.pointEnabled ?: 0,
            satuanDasar = barang.satuan,
            konversi = 1.0,
            lokasi = state.selectedLokasi.ifBlank { barang.lokasi ?: "TK" },
            varianId = null,
            noBatchPermanen = null,
            unitId = unit.id
        ))
    }
    
    // Reset state after multi-select
    state = state.copy(
        showUnitSelector = false,
        unitOptions = emptyList(), 
        activeBarang = null, 
        selectedUnitId = null, 
        selectedUnitLabel = "",
        kodeInput = "", // Ensure barcode field is cleared
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = "",
        availableSatuan = emptyList(),
        selectedSatuan = "",
        cartItems = newCart,
    )

}

/**
 * Closes the unit picker and forgets the chosen unit; other inputs stay as they were.
 */
fun PenjualanViewModel.dismissUnit() {
    state = state.copy(
        showUnitSelector = false,
        unitOptions = emptyList(),
        selectedUnitId = null,
        selectedUnitLabel = ""
    )
}

/**
 * Adds several barang at once. Only the map values are used, each being a barang and its requested
 * qty.
 */
fun PenjualanViewModel.addMultipleBarangs(items: Map<String, Pair<v_BarangModel, Double>>) {
    items.values.forEach { (barang, qty) ->
        // Ambil multi harga barang untuk mencari harga terbaik bagi customer
        val prices = try {
            // A failed multi-price read becomes an empty list, and getBestPriceForCustomer then
            // chooses the price from what it is given.
            runBlocking { barangRepository.getMultiPriceByBarang(barang.kode) }
        } catch (_: Exception) { emptyList() }
        val bestHarga = getBestPriceForCustomer(barang, prices)
        
        val hargaAdjusted = bestHarga
        // Requested qty has a floor of 1, so 0 or a negative qty adds one piece.
        val finalQty = qty.coerceAtLeast(1.0)
        val subTotal = hargaAdjusted * finalQty
        val subHpp = (barang.hpp ?: 0.0) * finalQty
        val now = DateTimeUtils.getCurrentDateTimeString()
        
        // Cek apakah item sudah ada di keranjang (Gabung Qty jika barang sama tanpa unit/varian)
        val cart = state.cartItems.toMutableList()
        // Merges only into a plain line with the same code (case-insensitive) that has no unit and
        // no variant; the satuan is not compared.
        val existingIdx = cart.indexOfFirst {
            it.kodeBarang.equals(barang.kode, ignoreCase = true) && it.unitId == null && it.varianId == null
        }
        
        if (existingIdx >= 0) {
            val existing = cart[existingIdx]
            // recalculate reprices the line for the summed qty; pointEnabled is kept, with 0 when
            // null.
            cart[existingIdx] = existing.recalculate((existing.qty ?: 0.0) + finalQty).copy(
                pointEnabled = existing.pointEnabled ?: 0
            )
        } else {
            val subTrx = "${state.noTrx}-${cart.size + 1}"
            cart.add(JualDetailModel(
                uniqueKey = subTrx,
                noTransaksi = state.noTrx,
                tanggal = now,
                nomor = cart.size + 1,
                jenis = barang.jenis,
                kodeBarang = barang.kode,
                namaBarang = barang.nama ?: barang.kode,
                hpp = barang.hpp,
                harga = hargaAdjusted,
                discount = 0.0,
                qty = finalQty,
                satuan = barang.satuan,
                subHpp = round(subHpp * 100.0) / 100.0,
                subTotal = round(subTotal * 100.0) / 100.0,
                subDiscount = 0.0,
                bkp = barang.bkp,
                pointEnabled = barang.pointEnabled ?: 0,
                satuanDasar = barang.satuan,
                konversi = 1.0,
                lokasi = state.selectedLokasi.ifBlank { barang.lokasi ?: "TK" },
                varianId = null,
                noBatchPermanen = null,
                unitId = null
            ))
        }
        // State is written on each pass, so a later map entry with the same code merges into the
        // line added just before.
        state = state.copy(cartItems = cart)
    }
    
    // Reset input states
    state = state.copy(
        kodeInput = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = "",
        itemDiscInput = "0",
        availableSatuan = emptyList(),
        selectedSatuan = "",
        activeBarang = null,
        selectedVarianId = null,
        selectedVarianLabel = "",
        selectedUnitId = null,
        selectedUnitLabel = "",
        availableHargaOptions = emptyList(),
        selectedHargaLabel = ""
    )
}

/**
 * Turns the current inputs into a cart line for the given barang, or merges them into a matching
 * line, then resets the inputs.
 */
fun PenjualanViewModel.addSelectedBarang(barang: v_BarangModel) {
    // parseNumber reads qtyInput, and the result has a floor of 1.
    val qty = parseNumber(state.qtyInput).coerceAtLeast(1.0)
    val selectedMulti = state.availableSatuan.find { it.satuan == state.selectedSatuan }
    // Conversion to base units comes from the chosen satuan row, then activeKonversi, then 1.0.
    val konversi = selectedMulti?.qty ?: state.activeKonversi ?: 1.0
    
    // Harga default diambil dari satuan terpilih atau harga barang
    val harga = if (selectedMulti != null) selectedMulti.hargaGab ?: 0.0 else barang.harga ?: 0.0
    // A typed hargaInput overrides the satuan or barang price; the result is a price per chosen
    // unit.
    val hargaManual = if (state.hargaInput.isNotBlank()) state.hargaInput.toDoubleLocale() else harga
    
    val disc = state.itemDiscInput.toDoubleLocale()
    val now = DateTimeUtils.getCurrentDateTimeString()
    
    val cart = state.cartItems.toMutableList()
    // Merge key: code (case-insensitive), satuan, unit id and variant id must all match.
    val existingIdx = cart.indexOfFirst { 
        it.kodeBarang.equals(barang.kode, ignoreCase = true) && 
        it.satuan == state.selectedSatuan && 
        it.unitId == state.selectedUnitId &&
        it.varianId == state.selectedVarianId
    }

    if (existingIdx >= 0) {
        val existing = cart[existingIdx]
        // Merged qty is kept in base units. Example: an existing 12 plus 2 of a satuan with
        // konversi 12 gives 36; the typed price and discount are not applied on merge.
        val addedQty = qty * konversi
        val newQty = (existing.qty ?: 0.0) + addedQty
        cart[existingIdx] = existing.recalculate(newQty).copy(
            pointEnabled = existing.pointEnabled ?: 0
        )
    } else {
        // A new line stores qty in base units and harga per base unit. Example: 2 at 24000 with
        // konversi 12 gives qty 24 and harga 2000.
        val finalQty = qty * konversi
        val finalHarga = hargaManual / konversi
        // Subtotal is price per chosen unit times entered qty minus the discount, e.g. 24000 × 2 −
        // 1000 = 47000.
        val finalSubTotal = hargaManual * qty - disc
        val finalSubHpp = (barang.hpp ?: 0.0) * finalQty
        val subTrx = "${state.noTrx}-${cart.size + 1}"
        
        cart.add(JualDetailModel(
            uniqueKey = subTrx,
            noTransaksi = state.noTrx,
            tanggal = now,
            nomor = cart.size + 1,
            jenis = barang.jenis,
            kodeBarang = barang.kode,
            namaBarang = "${barang.nama}${if(state.selectedVarianLabel.isNotBlank()) " (${state.selectedVarianLabel})" else ""}${if(state.selectedUnitLabel.isNotBlank()) " [${state.selectedUnitLabel}]" else ""}",
            hpp = barang.hpp,
            harga = round(finalHarga * 100.0) / 100.0,
            discount = disc,
            qty = finalQty,
            satuan = state.selectedSatuan.ifBlank { barang.satuan },
            subHpp = round(finalSubHpp * 100.0) / 100.0,
            subTotal = round(finalSubTotal * 100.0) / 100.0,
            subDiscount = disc,
            bkp = barang.bkp,
                pointEnabled = barang.pointEnabled ?: 0,
            satuanDasar = barang.satuan,
            konversi = konversi,
            lokasi = state.selectedLokasi.ifBlank { barang.lokasi ?: "TK" },
            varianId = state.selectedVarianId,
            noBatchPermanen = state.noBatchInput.ifBlank { null },
            unitId = state.selectedUnitId
        ))
    }
    
    // Reset inputs
    state = state.copy(
        kodeInput = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        activeBarang = null,
        showVarianSelector = false,
        varianOptions = emptyList(),
        showUnitSelector = false,
        unitOptions = emptyList(),
        availableSatuan = emptyList(),
        qtyInput = "1",
        hargaInput = "",
        selectedSatuan = "",
        selectedVarianId = null,
        selectedVarianLabel = "",
        cartItems = cart,
        selectedUnitId = null,
        selectedUnitLabel = "",
        focusRequesterTarget = if (getPlatform().hasHardwareKeyboard) PenjualanState.FocusTarget.Kode else PenjualanState.FocusTarget.None,
    )
    
    // Live POS Pole Display update
    try {
        // Shows the entered qty and the per-unit price, not the base-unit values stored on the
        // line.
        val displayQty = formatDecimal(qty, 2)
        val displayPrice = formatCurrency(hargaManual)
        // This runs after the state update, so a display failure, which is silently ignored, never
        // undoes the cart change.
        PeripheralManager.showOnPole(sessionManager, "${barang.nama}\n$displayQty x $displayPrice")
    } catch (_: Exception) { /* Silent catch for display failure */ }
}

/**
 * Reset field input barang.
 * Jika [keepHarga] = true, hargaInput dipertahankan.
 */
fun PenjualanViewModel.clearInputFields(keepHarga: Boolean = false) {
    // Clears the barang, qty, satuan and unit inputs and keeps the cart. Variant fields and the
    // discount input are left untouched.
    state = state.copy(
        kodeInput = "",
        kodeInputRefresh = state.kodeInputRefresh + 1,
        qtyInput = "1",
        hargaInput = if (keepHarga) state.hargaInput else "",
        selectedSatuan = "",
        selectedUnitId = null,
        selectedUnitLabel = "",
        availableSatuan = emptyList(),
        activeBarang = null,
        focusRequesterTarget = if (getPlatform().hasHardwareKeyboard) PenjualanState.FocusTarget.Kode else PenjualanState.FocusTarget.None
    )
}

// --- ACTIONS: EDIT ITEM KERANJANG ---

fun PenjualanViewModel.openEditItem(index: Int) {
    // An out-of-range index is ignored without any message.
    if (index < 0 || index >= state.cartItems.size) return
    val item = state.cartItems[index]

    // Shown in the line's own unit (qty and harga converted from base units), as saveEditItem reads them.
    openEditItem(item, index)
}

/**
 * Edit item terakhir di cart.
 */
fun PenjualanViewModel.openEditTopItem() {
    // "Top" is the last index, the most recently appended line; an empty cart does nothing.
    if (state.cartItems.isEmpty()) return
    val lastIndex = state.cartItems.size - 1
    openEditItem(lastIndex)
}

fun PenjualanViewModel.closeEditItem() {
    // editItemIndex -1 marks that no edit is open; focus returns to the code field.
    state = state.copy(isEditItemVisible = false, editItemIndex = -1, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

fun PenjualanViewModel.onEditQtyChange(value: String) {
    // Keeps only digits, '.' and ','. An emptied field becomes "1", while harga and discount below
    // become "0".
    val filtered = value.filter { it.isDigit() || it == '.' || it == ',' }
    state = state.copy(editQtyInput = filtered.ifBlank { "1" })
}

fun PenjualanViewModel.onEditHargaChange(value: String) {
    val filtered = value.filter { it.isDigit() || it == '.' || it == ',' }
    state = state.copy(editHargaInput = filtered.ifBlank { "0" })
}

fun PenjualanViewModel.onEditDiscountChange(value: String) {
    val filtered = value.filter { it.isDigit() || it == '.' || it == ',' }
    state = state.copy(editDiscountInput = filtered.ifBlank { "0" })
}

fun PenjualanViewModel.onEditSatuanChange(value: String) {
    // Cari yang cocok dengan satuan yang dipilih di daftar (untuk mendapatkan harga)
    val selectedMulti = state.availableSatuan.find { it.satuan == value }
    // Choosing a satuan that has a multi-price row replaces the edit price with that row's
    // hargaGab; otherwise the typed price stays.
    val newHarga = if (selectedMulti != null) formatInputNumber(selectedMulti.hargaGab ?: 0.0) else state.editHargaInput
    
    state = state.copy(
        editSatuanInput = value,
        editHargaInput = newHarga
    )
}

fun PenjualanViewModel.onEditLokasiChange(value: String) {
    state = state.copy(editLokasiInput = value)
}

fun PenjualanViewModel.onEditVarianChange(id: String, label: String) {
    // Only the id is stored and the picker is closed; the label argument is not used.
    state = state.copy(editVarianId = id, showEditVarian = false)
}

fun PenjualanViewModel.openEditItemVarian(index: Int) {
    // Blocks the caller while variants are read. A bad index or null code returns early and leaves
    // state unchanged.
    runBlocking {
        val item = state.cartItems.getOrNull(index) ?: return@runBlocking
        val kode = item.kodeBarang ?: return@runBlocking
        
        val varianList = try {
            DatabaseHelper.database.barangVarianDao().selectByBarang(kode)
        } catch (_: Exception) {
            // A failed read is treated as having no variants, so the picker stays hidden.
            emptyList()
        }
        
        state = state.copy(
            editVarianList = varianList,
            showEditVarian = varianList.isNotEmpty()
        )
    }
}

fun PenjualanViewModel.saveEditItem() {
    val idx = state.editItemIndex
    // A stale or invalid index closes the dialog without saving.
    if (idx < 0 || idx >= state.cartItems.size) {
        closeEditItem()
        return
    }
    
    val newQty = state.editQtyInput.toDoubleLocale()
    val newHarga = state.editHargaInput.toDoubleLocale()
    val newDiscount = state.editDiscountInput.toDoubleLocale()
    val updatedCart = state.cartItems.toMutableList()
    val existing = updatedCart[idx]
    
    // Hitung konversi berdasarkan satuan yang dipilih di dropdown
    val selectedMulti = state.availableSatuan.find { it.satuan == state.editSatuanInput }
    // Conversion comes from the satuan chosen in the dialog, then the line's stored konversi, then
    // 1.0.
    val editKonversi = selectedMulti?.qty ?: existing.konversi ?: 1.0
    
    val editQtyDalamSatuan = newQty
    // The edited qty is in the chosen unit and is converted here to base units.
    val finalQty = editQtyDalamSatuan * editKonversi
    
    // Recalculate dengan perhitungan diskon manual
    val hargaPokok = if (editKonversi != 0.0) newHarga / editKonversi else 0.0
    val newSubTotal = (newHarga * newQty) - newDiscount
    val roundHargaPokok = round(hargaPokok * 100.0) / 100.0
    val roundSubTotal = round(newSubTotal * 100.0) / 100.0
    // Cost is base qty times the line's hpp, rounded to 2 decimals.
    val roundSubHpp = round(finalQty * (existing.hpp ?: 0.0) * 100.0) / 100.0

    println("DEBUG editItemSave: idx=$idx kode=${existing.kodeBarang} editQty=${state.editQtyInput} unitQty=$newQty konversi=$editKonversi totalQty=$finalQty unitHarga=$newHarga hargaPokok=$hargaPokok roundedHargaPokok=$roundHargaPokok newSubTotalRaw=$newSubTotal roundedSubTotal=$roundSubTotal subHppRaw=${finalQty * (existing.hpp ?: 0.0)} roundedSubHpp=$roundSubHpp")

    // The variant keeps its previous value when none was picked during the edit.
    val updatedItem = existing.copy(
        qty = finalQty,
        harga = roundHargaPokok,
        subTotal = roundSubTotal,
        subHpp = roundSubHpp,
        subDiscount = newDiscount,
        satuan = state.editSatuanInput,
        pointEnabled = existing.pointEnabled ?: 0,
        konversi = editKonversi,
        lokasi = state.editLokasiInput,
        varianId = state.editVarianId ?: existing.varianId
    )
    
    updatedCart[idx] = updatedItem
    state = state.copy(
        cartItems = updatedCart,
        isEditItemVisible = false,
        editItemIndex = -1,
        focusRequesterTarget = PenjualanState.FocusTarget.Kode
    )
    
    // AUDIT TRAIL: Catat perubahan ke Jual_Void jika harga atau diskon berubah
    val oldHarga = existing.harga ?: 0.0
    val oldDiscount = existing.subDiscount ?: 0.0
    // An audit row is written only when the price or discount differs by more than 0.01.
    if (abs(oldHarga - newHarga) > 0.01 || abs(oldDiscount - newDiscount) > 0.01) {
        // This is launched after the cart is saved, so a slow or failed write never blocks or
        // reverts the edit; customerNama is read when the coroutine runs.
        scope.launch {
            try {
                val db = DatabaseHelper.database
                val tipe = "EDIT_HARGA"
                val refId = "CART-${existing.noTransaksi ?: state.noTrx}"
                val nilai = newHarga
                val nilaiAwal = oldHarga
                val alasan = "Ubah harga: ${existing.kodeBarang} - ${existing.namaBarang} (${formatCurrency(oldHarga)} → ${formatCurrency(newHarga)})"
                db.jualVoidDao().upsert(
                    JualVoidEntity(
                        id = "JV-${tipe}-${Clock.System.now().toEpochMilliseconds()}",
                        tipe = tipe,
                        refId = refId,
                        nilai = nilai,
                        nilaiAwal = nilaiAwal,
                        customer = state.customerNama,
                        disetujuiOleh = sessionManager.userId ?: "",
                        dieksekusiOleh = sessionManager.userId ?: "",
                        alasan = alasan,
                        createdAt = DateTimeUtils.getCurrentDateTimeString()
                    )
                )
            } catch (e: Exception) {
                // Failures are only printed, and the cart edit stands.
                println("[CartUpdate] Gagal catat audit harga: ${e.message}")
            }
        }
    }
}

fun PenjualanViewModel.removeCartItem(index: Int) {
    // An out-of-range index is ignored. The remaining lines keep their existing nomor and
    // uniqueKey.
    if (index < 0 || index >= state.cartItems.size) return
    
    val itemToRemove = state.cartItems[index]
    val updated = state.cartItems.toMutableList()
    updated.removeAt(index)
    
    state = state.copy(
        cartItems = updated
    )
    
    // AUDIT TRAIL: Catat penghapusan item ke Jual_Void
    scope.launch {
        try {
            val db = DatabaseHelper.database
            val tipe = "REMOVE"
            // refId and customer are read from state when the coroutine runs, not when the removal
            // happened.
            val refId = "CART-${state.noTrx}"
            // The logged value is the line's harga per base unit, not its subtotal.
            val nilai = itemToRemove.harga ?: 0.0
            val qtyHapus = 1  // Selalu tandai 1 karena ini remove per item
            val alasan = "Hapus item: ${itemToRemove.kodeBarang} - ${itemToRemove.namaBarang} (${formatCurrency(itemToRemove.harga?: 0.0)})"
            db.jualVoidDao().upsert(
                JualVoidEntity(
                    id = "JV-RM-${Clock.System.now().toEpochMilliseconds()}",
                    tipe = tipe,
                    refId = refId,
                    nilai = nilai,
                    qtyHapus = qtyHapus,
                    customer = state.customerNama,
                    disetujuiOleh = sessionManager.userId ?: "",
                    dieksekusiOleh = sessionManager.userId ?: "",
                    alasan = alasan,
                    createdAt = DateTimeUtils.getCurrentDateTimeString()
                )
            )
        } catch (e: Exception) {
            // A failed audit write is only printed; the item stays removed.
            println("[CartRemove] Gagal catat audit: ${e.message}")
        }
    }
}
