/*
 * Saves an item from the edit form. It checks the session, applies the tenant item limit only when
 * adding, and writes the item. It then writes the F&B image, the customer-type prices, the initial
 * stock and the pharmacy batch, each in its own try/catch that only prints, so a failure in any of
 * these still ends in the success message. After saving, the form switches to edit mode with the
 * saved copy, and a launched coroutine reloads the list and hands the refreshed aggregate row to
 * onResult.
 */
package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.services.TenantLimitService
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.util.DateTimeUtils

/**
 * Runs the given suspend save action directly and adds nothing else.
 */
suspend fun invokeSaveBarang(fn: suspend () -> Unit) { fn() }

internal suspend fun saveBarang(
    sessionManager: SessionManager,
    snackbarHostState: SnackbarHostState,
    barangRepo: BarangRepository,
    currentTipeUsaha: String,
    scope: CoroutineScope,
    toastLevel: MutableState<ToastLevel>,
    isEdit: MutableState<Boolean>,
    upgradeMessage: MutableState<String>,
    showUpgradeDialog: MutableState<Boolean>,
    barang: MutableState<BarangModel>,
    additionalPrices: MutableState<Map<String, Double>>,
    stokAwal: MutableDoubleState,
    lokasi: MutableState<String>,
    batchNoBatch: MutableState<String>,
    batchStok: MutableDoubleState,
    batchTglExpired: MutableState<String>,
    loadBarangList: suspend () -> Unit,
    onResult: (v_BarangModel?) -> Unit
) {
    try {
        val currentUserId = sessionManager.userId
        // A null or empty user id stops here with a warning, and nothing is written.
        if (currentUserId.isNullOrEmpty()) {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar("Sesi tidak valid")
        } else {
            // Only an exceeded limit sets this to false; if the limit check itself throws, allow
            // stays true and the save goes ahead.
            var allow = true                    // kita mulai percaya
            if (!isEdit.value) {                // mode tambah
                try {
                    val limits = TenantLimitService.getLimitsFromSession()
                    val currentCount = barangRepo.getBarangCount().toInt()
                    // The check uses the count after this insert: with 50 items stored, 51 is
                    // tested against the limits.
                    if (!TenantLimitService.isWithinItemsLimit(currentCount + 1, limits)) {
                        toastLevel.value = ToastLevel.Warning
                        upgradeMessage.value =
                            "Batas jumlah barang tercapai untuk paket Anda. " +
                                    TenantLimitService.describeLimits(limits)
                        showUpgradeDialog.value = true
                        allow = false
                    }
                } catch (e: Exception) {
                    println("Tenant limit check failed: ${e.message}")
                }
            }

            if (allow) {
                val now = DateTimeUtils.getCurrentDateTimeString()

                // An edit keeps the item's id and a new item gets a fresh UUID; insertDate and
                // updDate both take the same current time, on edits as well.
                val toSave = barang.value.copy(
                    id = if (isEdit.value) barang.value.id else UUID.randomUUID().toString(),
                    insertDate = now,
                    updDate = now,
                    updBy = currentUserId
                )
                // A failure in this write or in any step before it goes to the outer catch, so
                // nothing after it runs and "Gagal menyimpan" is shown.
                barangRepo.saveBarang(toSave)

                // Save gambar to restaurant module if F&B and gambar is set
                if (currentTipeUsaha == "F&B" && !toSave.gambarPath.isNullOrBlank()) {
                    try {
                        val barangRestoranDao = DatabaseHelper.database.barangRestoranDao()
                        val existingRestoran = barangRestoranDao.selectByKodeBarang(toSave.kode)

                        // Convert gambar to BLOB JPEG
                        val gambarBlob = encodeImageToJpegBlob(toSave.gambarPath!!, 600, 400)

                        // An existing row for this kode keeps its other fields and only gets the
                        // new blob; otherwise a row with a new id is created.
                        if (existingRestoran != null) {
                            // Update existing
                            val updatedRestoran = existingRestoran.copy(
                                gambarBlob = gambarBlob
                            )
                            barangRestoranDao.upsert(updatedRestoran)
                        } else {
                            // Create new
                            val newRestoran = snr.keikopos.db.entities.BarangRestoranEntity(
                                id = UUID.randomUUID().toString(),
                                kodeBarang = toSave.kode,
                                gambarBlob = gambarBlob
                            )
                            barangRestoranDao.upsert(newRestoran)
                        }
                    } catch (e: Exception) {
                        // An unreadable image only prints an error here, because the item itself
                        // is already saved.
                        println("Error saving gambar: ${e.message}")
                    }
                }

                // Save customer-specific pricing
                try {
                    val database = DatabaseHelper.database
                    val hargaCustomerDao = database.barangHargaCustomerDao()
                    val customerTypeDao = database.customerTypeDao()
                    // All prices for this kode are deleted first and then rewritten from the map,
                    // so entries that were removed or set to zero disappear. Prices are linked to
                    // types by name, and only to the active types loaded here.
                    val customerTypes = customerTypeDao.selectAllActive()

                    // Clear existing prices for this barang
                    hargaCustomerDao.deleteByBarang(toSave.kode)

                    // Save new prices for each customer type
                    additionalPrices.value.forEach { (typeName, price) ->
                        // Only save prices greater than 0
                        if (price > 0.0) {
                            // A name with no matching active type is skipped: with the map {A to
                            // 9000.0, B to 8000.0} and only A active, one row is written.
                            val customerType = customerTypes.find { it.nama == typeName }
                            if (customerType != null) {
                                val hargaCustomer =
                                    snr.keikopos.db.entities.BarangHargaCustomerEntity(
                                        id = java.util.UUID.randomUUID().toString(),
                                        kodeBarang = toSave.kode,
                                        customerTypeId = customerType.id,
                                        harga = price,
                                        insertDate = System.currentTimeMillis()
                                    )
                                hargaCustomerDao.upsert(hargaCustomer)
                            }
                        }
                    }
                } catch (e: Exception) {
                    println("Error saving customer prices: ${e.message}")
                }

                // If user provided a non-zero initial stock (stokAwal), store it
                try {
                    // Any non-zero value, including a negative one, goes to updateStockAwal for
                    // the selected lokasi; exactly 0.0 skips the call.
                    if (stokAwal.value != 0.0) {
                        barangRepo.updateStockAwal(
                            toSave.kode,
                            lokasi.value,
                            stokAwal.value
                        )
                    }
                } catch (e: Exception) {
                    println("Error setting stokAwal: ${e.message}")
                }

                // Save batchStock if APOTEK type AND batch stok > 0
                if (currentTipeUsaha == "APOTEK" && batchNoBatch.value.isNotBlank() && batchStok.value > 0) {
                    try {
                        val database = DatabaseHelper.database
                        val batchStockDao = database.batchStockDao()
                        val currentTime = System.currentTimeMillis()
                        val batchStockId = java.util.UUID.randomUUID().toString()

                        // Konversi DD/MM/YYYY ke YYYY-MM-DD untuk database
                        val tglExpFormatted = try {
                            // The split yields day, month and year, which are reordered with day
                            // and month padded: parts "5", "3" and year Y give "Y-03-05". Text
                            // that does not split into exactly three parts is stored unchanged,
                            // and a blank date becomes null.
                            if (batchTglExpired.value.isNotBlank()) {
                                val parts = batchTglExpired.value.split("/")
                                if (parts.size == 3) {
                                    "${parts[2]}-${parts[1].padStart(2, '0')}-${
                                        parts[0].padStart(
                                            2,
                                            '0'
                                        )
                                    }"
                                } else batchTglExpired.value
                            } else null
                        } catch (e: Exception) {
                            null
                        }

                        // The batch gets a new UUID on every save, and margin takes the item's
                        // hpp, or 0.0 when it is null.
                        val batchStock = snr.keikopos.db.entities.BatchStockEntity(
                            id = batchStockId,
                            kodeBarang = toSave.kode,
                            noBatch = batchNoBatch.value.trim(),
                            lokasi = lokasi.value,
                            tglExp = tglExpFormatted,  // Format: YYYY-MM-DD
                            stok = batchStok.value,
                            margin = toSave.hpp ?: 0.0,
                            updatedAt = currentTime
                        )
                        batchStockDao.upsert(batchStock)
                        println("[BarangScreen] BatchStock saved: ${batchNoBatch.value}, stok=${batchStok.value}, lokasi=${lokasi.value}")
                    } catch (e: Exception) {
                        println("Error saving batchStock: ${e.message}")
                    }
                }

                // This runs even if the image, price, stock or batch writes failed, because those
                // only print their errors.
                toastLevel.value = ToastLevel.Success
                scope.launch { snackbarHostState.showSnackbar("Tersimpan") }
                // With edit mode on and the saved copy in the form, the next save keeps this id
                // and skips the limit check.
                isEdit.value = true
                barang.value = toSave
                // The reload runs in its own coroutine, so saveBarang returns without waiting and
                // errors from the reload do not reach the catch below.
                scope.launch {
                    reloadBarangList(
                        loadBarangList = loadBarangList,
                        onResult = onResult,
                        barangRepo = barangRepo,
                        savedItem = toSave
                    )
                }
            }
        }
    } catch (e: Exception) {
        // Catches errors from the session read, the main item write and the other steps that have
        // no catch of their own; the snackbar is launched rather than awaited.
        toastLevel.value = ToastLevel.Danger
        scope.launch { snackbarHostState.showSnackbar("Gagal menyimpan: ${e.message}") }
    }
}

/**
 * Waits for the list reload, then looks up the saved item's aggregate row by kode and passes it to
 * onResult, or passes null when no row has that kode.
 */
private suspend fun reloadBarangList(
    loadBarangList: suspend () -> Unit,
    onResult: (v_BarangModel?) -> Unit,
    barangRepo: BarangRepository,
    savedItem: BarangModel
) {
    loadBarangList()
    val updated = barangRepo.getAllWithAggregates().find { it.barang.kode == savedItem.kode }
    onResult(updated)
}

/**
 * Reads the image at [path], scales it down to fit within [maxWidth] x [maxHeight] (keeping its
 * aspect ratio, never enlarging) and returns it as JPEG bytes on a white background.
 */
internal fun encodeImageToJpegBlob(path: String, maxWidth: Int, maxHeight: Int): ByteArray {
    // ImageIO.read returns null when no reader supports the format, and that null becomes an
    // IllegalArgumentException; a file that cannot be read makes read itself throw.
    val source = javax.imageio.ImageIO.read(java.io.File(path))
        ?: throw IllegalArgumentException("Format gambar tidak dikenali: $path")
    // The smallest of the three ratios is used. A 1200x600 image gives min(1.0, 0.5, 0.667) = 0.5,
    // which yields 600x300. A 300x200 image keeps the scale of 1.0.
    val scale = minOf(1.0, maxWidth.toDouble() / source.width, maxHeight.toDouble() / source.height)
    // Truncation can reach 0 for very thin images, so each side is held to at least one pixel.
    val w = (source.width * scale).toInt().coerceAtLeast(1)
    val h = (source.height * scale).toInt().coerceAtLeast(1)
    // The target has no alpha channel, so the white fill below shows wherever the source is
    // transparent.
    val target = java.awt.image.BufferedImage(w, h, java.awt.image.BufferedImage.TYPE_INT_RGB)
    val g = target.createGraphics()
    try {
        g.setRenderingHint(
            java.awt.RenderingHints.KEY_INTERPOLATION,
            java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR
        )
        // JPEG has no alpha: transparent areas become white
        g.color = java.awt.Color.WHITE
        g.fillRect(0, 0, w, h)
        g.drawImage(source, 0, 0, w, h, null)
    } finally {
        // Dispose runs in finally, so the graphics context is released even if drawing throws.
        g.dispose()
    }
    // The image is encoded in memory as JPEG, and the F&B branch stores these bytes as gambarBlob.
    val out = java.io.ByteArrayOutputStream()
    javax.imageio.ImageIO.write(target, "jpg", out)
    return out.toByteArray()
}
