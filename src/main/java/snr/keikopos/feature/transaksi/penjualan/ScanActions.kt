/*
 * Turns a typed, scanned or picked item code into a sales line. addFromKodeInput resolves the code
 * to an item code in a fixed order: multi-price barcode, variant barcode, batch number, then unit
 * barcode. It then loads the item for the selected location and does one of three things: adds it
 * straight to the cart, opens a unit or variant selector, or moves focus to the input that still
 * needs a value. resolveHargaOptions builds the price choices for each of these paths.
 * onBarangSelectedFromModal sends a picked item down the same path.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.math.abs
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.v_BarangModel

/**
 * Returns an empty option list and an empty label unless flexible pricing is on and manual price
 * is off. Otherwise the label is that of the first option whose price is within 0.01 of baseHarga,
 * else the first option's label, else an empty string. For example, with options (A, 10000.0) and
 * (B, 9500.0), a baseHarga of 9500.004 selects B and 9000.0 selects A.
 */
fun PenjualanViewModel.resolveHargaOptions(
    barang: v_BarangModel,
    multiPrices: List<BarangMultiPriceModel>,
    baseHarga: Double
): Pair<List<Pair<String, Double>>, String> {
    if (!state.flexiblePrice || state.manualPrice) {
        return Pair(emptyList(), "")
    }

    val options = loadHargaOptions(barang, multiPrices)
    // The 0.01 tolerance lets a price computed as a Double still match a stored option despite
    // rounding noise.
    val matched = options.firstOrNull { abs(it.second - baseHarga) < 0.01 }
    val selectedLabel = matched?.first ?: options.firstOrNull()?.first ?: ""
    return Pair(options, selectedLabel)
}

fun PenjualanViewModel.onBarangSelectedFromModal(barang: v_BarangModel) {
    // Closes the finder and writes the code into kodeInput, because addFromKodeInput reads its
    // input only from state.
    state = state.copy(kodeInput = barang.kode, isFindBarangVisible = false)
    addFromKodeInput()
}

fun PenjualanViewModel.addFromKodeInput() {
    val kode = state.kodeInput.trim()

    // Empty input returns before isScanProcessing is set, so no reset is needed on this path.
    if (kode.isBlank()) {
        notify("Kode barang belum diisi", ToastLevel.Warning)
        return
    }

    // Simpan kode input untuk pencarian
    val searchKode = kode.trim()

    // Tandai proses scan sedang berjalan
    state = state.copy(isScanProcessing = true)

    // Every lookup below runs inside this coroutine, and state is written from within it;
    // isScanProcessing stays true until the finally block.
    scope.launch {
        try {
            // CASE 1: Check kode multi price
            val multiByBarcode = barangRepository.getMultiPriceByBarcode(searchKode).firstOrNull()
            // On a multi-price hit, the multi-price row's kode becomes the item code; otherwise
            // the raw scanned text is used as the item code.
            val activeKode = multiByBarcode?.kode?.trim() ?: searchKode

            // CASE 2: Check kode barang varian
            val matchedVarianBarcode = if (multiByBarcode == null) {
                // A DAO exception is turned into null, so a failing lookup counts as "no match"
                // and the search falls through to the next case.
                try {
                    DatabaseHelper.database.barangVarianDao().selectByBarcode(searchKode)
                } catch (e: Exception) {
                    null
                }
            } else null

            // CASE 3: Check barcode batch stock
            val matchedBatch = if (multiByBarcode == null && matchedVarianBarcode == null) {
                try {
                    DatabaseHelper.database.batchStockDao().selectByNoBatch(searchKode)
                } catch (e: Exception) {
                    null
                }
            } else null

            // CASE 4: Check barcode unit
            val matchedUnit = if (multiByBarcode == null && matchedVarianBarcode == null && matchedBatch == null) {
                try {
                    DatabaseHelper.database.barangUnitDao().selectByBarcode(searchKode)
                } catch (e: Exception) {
                    null
                }
            } else null

            // === PRIORITY: multi-price > varian > batch > unit ===
            val finalKode = matchedVarianBarcode?.kodeBarang?.trim()
                ?: matchedBatch?.kodeBarang?.trim()
                ?: matchedUnit?.kodeBarang?.trim()
                ?: activeKode

            // Each later case runs only when all earlier ones found nothing, so at most one of
            // variant, batch or unit is non-null; the elvis chain therefore only decides between
            // that match and activeKode.
            val selected = barangRepository.getVBarangByKodeAndLokasi(finalKode, state.selectedLokasi)
            if (selected == null) {
                // The message shows the code as typed, not the resolved finalKode.
                notify("Barang dengan kode '$kode' tidak ditemukan", ToastLevel.Warning)
                state = state.copy(isScanProcessing = false)
                // Returning from launch still runs finally, so the 300 ms delay and the flag reset
                // apply here too.
                return@launch
            }

            val multiPrices = barangRepository.getMultiPriceByBarang(selected.kode)

            // Barcode unit langsung ditambahkan ke keranjang
            if (matchedUnit != null) {
                // Price falls back from the unit's own price to the item price to 0.0. The unit's
                // stok becomes the quantity, and konversi is fixed at 1.
                val unitHarga = matchedUnit.harga ?: selected.harga ?: 0.0
                val (hargaOpts, hargaLabel) = resolveHargaOptions(selected, multiPrices, unitHarga)
                state = state.copy(
                    qtyInput = formatInputNumber(matchedUnit.stok),
                    hargaInput = formatInputNumber(unitHarga),
                    selectedLokasi = selected.lokasi ?: state.selectedLokasi,
                    selectedSatuan = selected.satuan ?: "",
                    activeBarang = selected,
                    activeKonversi = 1.0,
                    selectedUnitId = matchedUnit.id,
                    selectedUnitLabel = matchedUnit.nama ?: matchedUnit.barcode ?: "",
                    isScanProcessing = false,
                    availableHargaOptions = hargaOpts,
                    selectedHargaLabel = hargaLabel
                )
                // addItemToCart works from state, so the copy above must be applied before this
                // call.
                addItemToCart()
                return@launch
            }

            // Barang dengan unit tersedia: tampilkan pilihan unit
            val unitList = try {
                // Only units with status TERSEDIA are offered. A non-empty list opens the unit
                // selector with no unit chosen, and qty is left as it was.
                DatabaseHelper.database.barangUnitDao().selectByBarangAndStatus(selected.kode, "TERSEDIA")
            } catch (e: Exception) {
                emptyList()
            }
            if (unitList.isNotEmpty()) {
                val baseHarga = getBestPriceForCustomer(selected, multiPrices)
                val (hargaOpts, hargaLabel) = resolveHargaOptions(selected, multiPrices, baseHarga)
                state = state.copy(
                    hargaInput = formatInputNumber(baseHarga),
                    selectedLokasi = selected.lokasi ?: state.selectedLokasi,
                    availableSatuan = multiPrices,
                    selectedSatuan = selected.satuan ?: "",
                    activeBarang = selected,
                    activeKonversi = 1.0,
                    showUnitSelector = true,
                    unitOptions = unitList,
                    selectedUnitId = null,
                    selectedUnitLabel = "",
                    isScanProcessing = false,
                    availableHargaOptions = hargaOpts,
                    selectedHargaLabel = hargaLabel
                )
                return@launch
            }

            val varianList = try {
                DatabaseHelper.database.barangVarianDao().selectByBarang(selected.kode)
            } catch (e: Exception) {
                emptyList()
            }

            // Barang bervarian tanpa barcode varian: tampilkan pilihan varian
            if (varianList.isNotEmpty() && multiByBarcode == null && matchedVarianBarcode == null) {
                val initialSatuan = selected.satuan ?: ""
                val baseHarga = getBestPriceForCustomer(selected, multiPrices)
                val initialKonversi = 1.0
                val (hargaOpts, hargaLabel) = resolveHargaOptions(selected, multiPrices, baseHarga)
                // Batches are loaded into state so the user can choose one after picking a
                // variant; the batch and expiry inputs are cleared.
                val batches = try {
                    DatabaseHelper.database.batchStockDao().selectByBarang(selected.kode)
                } catch (e: Exception) {
                    emptyList()
                }
                state = state.copy(
                    qtyInput = "1",
                    hargaInput = formatInputNumber(baseHarga),
                    noBatchInput = "",
                    tglExpiredInput = "",
                    availableBatches = batches,
                    selectedLokasi = selected.lokasi ?: state.selectedLokasi,
                    availableSatuan = multiPrices,
                    selectedSatuan = initialSatuan,
                    itemDiscInput = formatInputNumber(selected.disc ?: 0.0),
                    activeBarang = selected,
                    activeKonversi = initialKonversi,
                    showVarianSelector = true,
                    varianOptions = varianList,
                    selectedVarianId = null,
                    selectedVarianLabel = "",
                    isScanProcessing = false,
                    availableHargaOptions = hargaOpts,
                    selectedHargaLabel = hargaLabel
                )
                return@launch
            }

            // With a multi-price barcode, the variant is found by comparing each variant's barcode
            // with the scanned text. Otherwise the variant matched in case 2 is reused.
            val matchedVarian = if (multiByBarcode != null) {
                varianList.firstOrNull { it.barcode == searchKode }
            } else matchedVarianBarcode

            val initialSatuan = multiByBarcode?.satuan ?: selected.satuan ?: ""
            // A multi-price barcode fixes the price to its combined price and its qty becomes the
            // conversion factor, e.g. a pack barcode with qty 12 gives activeKonversi 12.0.
            val baseHarga = if (multiByBarcode != null) {
                multiByBarcode.hargaGab ?: 0.0
            } else {
                getBestPriceForCustomer(selected, multiPrices)
            }
            val initialHarga = baseHarga
            // A multi-price row without qty falls back to a conversion of 1.0.
            val initialKonversi = multiByBarcode?.qty ?: 1.0
            val (hargaOpts, hargaLabel) = resolveHargaOptions(selected, multiPrices, initialHarga)
            val batches = try {
                DatabaseHelper.database.batchStockDao().selectByBarang(selected.kode)
            } catch (e: Exception) {
                emptyList()
            }

            // Stok varian (roll) dipakai sebagai qty awal bila ada
            val rollQty = if (matchedVarian != null && matchedVarian.stok > 0.0) matchedVarian.stok else null

            state = state.copy(
                qtyInput = rollQty?.let { formatInputNumber(it) } ?: "1",
                hargaInput = formatInputNumber(initialHarga),
                noBatchInput = "",
                tglExpiredInput = "",
                availableBatches = batches,
                selectedLokasi = selected.lokasi ?: state.selectedLokasi,
                availableSatuan = multiPrices,
                selectedSatuan = initialSatuan,
                itemDiscInput = formatInputNumber(selected.disc ?: 0.0),
                activeBarang = selected,
                activeKonversi = initialKonversi,
                selectedVarianId = matchedVarian?.id,
                selectedVarianLabel = matchedVarian?.let { v ->
                    buildString {
                        // The label joins the two values as "A / B". When nilai1 is null but
                        // nilai2 is set, it starts with " / B".
                        append(v.nilai1 ?: "")
                        if (v.nilai2 != null) {
                            append(" / " + v.nilai2)
                        }
                    }
                } ?: "",
                availableHargaOptions = hargaOpts,
                selectedHargaLabel = hargaLabel
            )

            // When autoSatuan is off and the item has multiple prices, the unit is cleared unless
            // the scanned barcode fixed one. This forces the user to choose a unit and steers the
            // flow into the Qty-focus branch below.
            if (!state.autoSatuan && multiPrices.isNotEmpty() && multiByBarcode == null) {
                state = state.copy(selectedSatuan = "")
            }

            // Tambah langsung ke keranjang bila semua nilai otomatis, selain itu fokus ke input yang perlu diisi
            if (state.autoQty &&
                (multiPrices.size <= 1 || multiByBarcode != null || state.autoSatuan) &&
                !state.manualPrice &&
                (!state.flexiblePrice || state.availableHargaOptions.isEmpty()) &&
                state.autoDisc
            ) {
                // The item is added directly only when qty is automatic, no unit choice is needed,
                // the price is neither manual nor offered as a choice, and the discount is
                // automatic.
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
                // Remaining case: the price is manual or must be picked from the flexible options.
                state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.Harga)
            }
        } catch (e: Exception) {
            // State changes made before the exception are kept; only the message is shown.
            notify("Error: ${e.message}", ToastLevel.Danger)
        } finally {
            // The delay keeps isScanProcessing true briefly after every path, including paths that
            // already set it to false.
            delay(300)
            state = state.copy(isScanProcessing = false)
        }
    }
}
