/*
 * Extension functions on PembelianViewModel load the purchase history, save a new purchase, and
 * edit, delete or restore past purchases. Every result goes back through `state =
 * state.copy(...)`. Loading history resolves a date range, fetches page-sized results from
 * localBeliRepository, marks rows that also exist in beliHeadFlow, sorts them and sums totals over
 * non-deleted rows. Saving validates the cart, builds the header and per-item details with the
 * acquisition cost spread by cart position, and hands one payload to saveTransactionBody. Edit,
 * delete and undelete pass through checkAuthorization. It runs the action at once for users with
 * "Editing", or otherwise keeps it in pendingAuthAction and fills authState with users who may
 * approve.
 */
package snr.keikopos.feature.transaksi.pembelian

import kotlin.time.Clock
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/**
 * Returns at once, because the work runs on scope. deleteHistory and undeleteHistory call this
 * after saving so the list refreshes with the current filters and page.
 */
fun PembelianViewModel.loadHistory() {
    scope.launch {
        internalLoadHistory()
    }
}

private suspend fun PembelianViewModel.internalLoadHistory() {
    // The flag is set before the try so every exit path clears it again: a null result, success,
    // or an exception.
    state = state.copy(isLoadingHistory = true)
    try {
        val tz = TimeZone.currentSystemDefault()
        val today = Clock.System.now().toLocalDateTime(tz).date

        // The filter label is mapped to a date filter, and today plus the start and end dates from
        // state are passed with it.
        val dateRange = resolveDateRange(
            filter    = mapLabelToDateFilter(state.historyDateFilter),
            today     = today,
            customFrom = state.historyStartDate,
            customTo   = state.historyEndDate
        )
        val fromDate = dateRange.from
        val toDate = dateRange.to

        val result = localBeliRepository.getRecentPurchases(
            page       = state.currentPage,
            pageSize   = 15,
            searchTerm = state.searchTerm,
            tanggalDari   = fromDate,
            tanggalSampai = toDate
        ) ?: run {
            // A null result only stops loading, so historyResult keeps the previous page.
            state = state.copy(isLoadingHistory = false)
            return
        }

        // Cek mana yang masih ada di local
        val localTxs = localBeliRepository.beliHeadFlow.first()
        // Each item's localId becomes the id of the local head whose id equals the item's noTrx,
        // or null. The search is linear for each item. Items are then ordered by tanggal, largest
        // first.
        val mappedItems = result.items?.map { item ->
            val localMatch = localTxs.find { it.id == item.noTrx }
            item.copy(localId = localMatch?.id)
        }?.sortedByDescending { it.tanggal }

        val sortedResult = result.copy(items = mappedItems)
        state = state.copy(isLoadingHistory = false, historyResult = sortedResult)

        // Hitung summary dari item yang tidak terhapus
        val activeItems = sortedResult.items?.filter { !it.isDeleted } ?: emptyList()

        // Null amounts count as 0. For example, total 100, discount 10 and discAkhir 5 give 85,
        // and tunai 50 plus nonTunai 20 give a bayarSum of 70.
        state = state.copy(
            totalSum = activeItems.sumOf { (it.total ?: 0.0) - (it.discount ?: 0.0) - (it.discAkhir ?: 0.0) },
            bayarSum = activeItems.sumOf { (it.tunai ?: 0.0) + (it.nonTunai ?: 0.0) },
            sisaSum = activeItems.sumOf { it.sisa ?: 0.0 }
        )

    } catch (e: Exception) {
        // historyResult and the sums are left as they were; only the message is shown.
        state = state.copy(
            isLoadingHistory = false,
            toastMessage     = "Gagal memuat riwayat: ${e.message}",
            toastLevel       = ToastLevel.Danger
        )
    }
}

/**
 * The checks run in order on the caller's thread, and each one returns early. An empty cart
 * returns with no toast. isSaving and the launch are reached only after every check passes.
 */
fun PembelianViewModel.saveTransaction() {
    if (state.cartItems.isEmpty()) return

    // Cart items whose kodeBarang is in ocrUnmatchedKodes block the save until they are edited or
    // removed.
    if (state.cartItems.any { it.kodeBarang in state.ocrUnmatchedKodes }) {
        state = state.copy(toastMessage = "Masih ada barang yang belum sesuai database (merah). Edit atau hapus terlebih dahulu.", toastLevel = ToastLevel.Danger)
        return
    }

    if (state.beliHead.supplier.isNullOrBlank()) {
        state = state.copy(toastMessage = "Pilih supplier terlebih dahulu", toastLevel = ToastLevel.Warning)
        return
    }

    // Supplier 000 tidak boleh kurang bayar
    if (state.beliHead.supplier == "000" && state.sisa > 0) {
        // The header's payment is changed to the full grandTotal in cash, but the save is still
        // aborted, so the user must press save again.
        state = state.copy(
            toastMessage = "Tidak diizinkan Kurang Bayar",
            toastLevel = ToastLevel.Warning,
            beliHead = state.beliHead.copy(
                tunai = state.grandTotal,
                nonTunai = 0.0
            )
        )
        return
    }

    // isSaving is already true here, so the email failure below must reset it.
    state = state.copy(isSaving = true)

    val email = sessionManager.muEmail
    if (email.isNullOrBlank()) {
        state = state.copy(
            isSaving = false,
            toastMessage = "Email belum tersedia. Silakan login ulang.",
            toastLevel = ToastLevel.Danger
        )
        return
    }

    val tz = TimeZone.currentSystemDefault()
    val nowDateTime = Clock.System.now().toLocalDateTime(tz)
    val now = nowDateTime.date
    val currentDateTime = DateTimeUtils.getCurrentDateTimeString()
    // A null noTrx becomes an empty string. It serves as the header id and as the prefix of every
    // detail id.
    val noTrx = state.beliHead.noTrx ?: ""
    val trxId = noTrx

    // Handling Jatuh Tempo: If Sisa > 0 then use inputJatuhTempoDays, else use current date
    val jTempo = if (state.sisa > 0) {
        now.plus(state.inputJatuhTempoDays, DateTimeUnit.DAY).toString()
    } else {
        now.toString()
    }

    // sisa and hutang both take state.sisa, and a blank inputNoDo is stored as null.
    val beliHead = state.beliHead.copy(
        id = trxId,
        tanggal = currentDateTime,
        jTempo = jTempo,
        total = state.subtotalAll,
        discount = state.discountAll,
        sisa = state.sisa,
        hutang = state.sisa,
        canceled = state.sisa <= 0, // Set true if fully paid
        dpp = state.dpp,
        ppnRate = state.ppnRate,
        ppn = state.ppnAmount,
        totalBayar = state.totalBayar,
        noDo = state.inputNoDo.ifBlank { null },
        biayaPerolehan = state.inputBiayaPerolehan,
        biayaPerolehanHutang = state.inputBiayaPerolehanHutang,
        tipeBiayaPerolehan = state.inputTipeBiayaPerolehan,
        idEkspedisi = state.selectedExpedisiId,
        metodeBayar = state.metodeBayar,
        noBG = state.noBG,
        tglBG = state.tglBG,
        jatuhTempoBG = state.jatuhTempoBG,
        bankBG = state.bankBG,
        tipePpn = state.inputTipePpn
    )

    // Each cart item is passed as its index paired with hpp times qty, nulls counted as 0. The
    // returned allocations are therefore looked up by cart position.
    val biayaPerolehanTotal = state.inputBiayaPerolehan

    // Hitung alokasi BP + final HPP per item
    val distributedHpp = hitungAlokasiBiayaPerolehan(
        items = state.cartItems.mapIndexed { idx, item -> idx to ((item.hpp ?: 0.0) * (item.qty ?: 0.0)) },
        biayaPerolehanTotal = biayaPerolehanTotal
    )

    // A missing allocation counts as 0.0. The detail id uses item.idx, not the list index: trxId
    // "B1" with idx 3 gives "B1-3". The allocation itself is kept in biayaPerolehan.
    val beliDetails = state.cartItems.mapIndexed { index, item ->
        val alokasi = distributedHpp[index] ?: 0.0
        val hppFinal = hitungHppDenganBiayaPerolehan(item.hpp ?: 0.0, alokasi, item.qty ?: 0.0)
        item.copy(
            id = "$trxId-${item.idx}",
            noTrx = trxId,
            hpp = hppFinal,
            biayaPerolehan = alokasi
        )
    }

    // Bangun payload single-shot.
    val payload = PembelianPayload(
        header = beliHead,
        details = beliDetails,
        barangUpdates = state.pendingBarangUpdates.ifEmpty { null },
        barangMultiPriceUpdates = state.pendingBarangMultiPriceUpdates.ifEmpty { null },
    )

    // The header and payload are built from state before the launch, so edits made later do not
    // reach this save.
    scope.launch {
        saveTransactionBody(beliHead, payload, currentDateTime, trxId, email)
    }
}

/**
 * Buka detail riwayat pembelian: ambil details lalu simpan ke historyDetails
 * dengan key id transaksi (atau noTrx jika id kosong).
 */
fun PembelianViewModel.openDetail(item: BeliHeadModel) {
    // Any error from the repository is stored as an empty list. Adding to the map replaces an
    // earlier entry under the same key.
    scope.launch {
        val details = try { localBeliRepository.getBeliDetails(item.noTrx ?: "") } catch (_: Exception) { null }
        val key = item.id.ifBlank { item.noTrx ?: "" }
        state = state.copy(
            historyDetails = state.historyDetails + (key to (details ?: emptyList()))
        )
    }
}

/**
 * Only the modal flag changes; entries already in historyDetails stay cached.
 */
fun PembelianViewModel.closeDetail() {
    state = state.copy(showDetailModal = false)
}

/**
 * Edit history: cek level otorisasi dulu, push item ke cart dengan multi-unit per item dipertahankan.
 */
fun PembelianViewModel.editHistory(item: BeliHeadModel) {
    // Without permission, this lambda is not run now but kept in pendingAuthAction.
    checkAuthorization {
        scope.launch {
            applyHistory(item)
        }
    }
}

/**
 * Muat detail transaksi [item] ke cart beserta unit per barang.
 */
private suspend fun PembelianViewModel.applyHistory(item: BeliHeadModel) {
    try {
        state = state.copy(isLoadingHistory = true)

        // If the details fail to load, the cart is filled with an empty list.
        val details = try { localBeliRepository.getBeliDetails(item.noTrx ?: "") } catch (_: Exception) { emptyList() }

        // Load units per barang
        val loadedUnits = mutableMapOf<Int, List<BarangUnitEntity>>()
        // Units are keyed by the detail's index in the cart and only include rows with isDeleted
        // == 0. Details with no kodeBarang or no units get no entry. An error keeps the units
        // gathered so far, and the cart is still filled.
        try {
            val unitDao = DatabaseHelper.database.barangUnitDao()
            details.forEachIndexed { idx, d ->
                val kode = d.kodeBarang ?: return@forEachIndexed
                val units = unitDao.selectByBarang(kode).filter { it.isDeleted == 0 }
                if (units.isNotEmpty()) loadedUnits[idx] = units
            }
        } catch (e: Exception) {
            println("[applyHistory] Failed to load units: ${e.message}")
        }

        // Only the text before the first " - " is kept, trimmed, so "Kas - 01" becomes "Kas".
        val cleanBank = item.bank?.substringBefore(" - ")?.trim()

        // showList false leaves the list, and a null tipePpn falls back to "EXCLUDED".
        state = state.copy(
            showList = false,
            isLoadingHistory = false,
            beliHead = item.copy(bank = cleanBank),
            cartItems = details,
            cartUnits = loadedUnits,
            inputTipePpn = item.tipePpn ?: "EXCLUDED"
        )

    } catch (e: Exception) {
        state = state.copy(
            isLoadingHistory = false,
            toastMessage = "Gagal memuat transaksi: ${e.message}",
            toastLevel = ToastLevel.Danger
        )
    }
}

/**
 * Delete history: cek otorisasi dulu, lalu soft delete.
 */
fun PembelianViewModel.deleteHistory(item: BeliHeadModel) {
    // Soft delete: the user's email, or "unknown", is written into noDo, isDeleted is set true and
    // isSync is reset to 0.
    checkAuthorization {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                val email = sessionManager.muEmail ?: "unknown"
                val updated = item.copy(
                    noDo = email,
                    isDeleted = true,
                    isSync = 0
                )
                localBeliRepository.saveBeliHeadAndSync(updated)

                // Refresh list
                state = state.copy(isLoading = false)
                loadHistory()
            } catch (e: Exception) {
                println("Delete error: ${e.message}")
                state = state.copy(isLoading = false)
            }
        }
    }
}

/**
 * Restores a row by clearing noDo, setting isDeleted false and resetting isSync to 0, then reloads
 * the list.
 */
fun PembelianViewModel.undeleteHistory(item: BeliHeadModel) {
    checkAuthorization {
        state = state.copy(isLoading = true)
        scope.launch {
            try {
                val updated = item.copy(
                    noDo = null,
                    isDeleted = false,
                    isSync = 0
                )
                localBeliRepository.saveBeliHeadAndSync(updated)
                state = state.copy(isLoading = false)
                loadHistory()
            } catch (e: Exception) {
                println("Undelete error: ${e.message}")
                state = state.copy(isLoading = false)
            }
        }
    }
}

// ─── Authorization (Edit/Delete History) ───

/**
 * Cek level user — jika tidak punya permission "Editing", tampilkan popup login.
 * Jika punya, langsung jalankan [action].
 */
fun PembelianViewModel.checkAuthorization(action: () -> Unit) {
    // A null currentHakAkses counts as having no permission.
    val hasPermission = sessionManager.currentHakAkses?.hasPermission("Editing") ?: false
    if (hasPermission) {
        action()
    } else {
        // The action is stored before the user lists load, so it can run once an approver is
        // chosen.
        pendingAuthAction = action
        scope.launch {
            val allUsers = userRepository.getAllUsers()
            val allHakAkses = hakAksesRepository.getAllHakAkses()

            // Filter user yang hak aksesnya punya permission "Editing"
            val authorizedLevels = allHakAkses
                .filter { it.hasPermission("Editing") }
                .map { it.level }

            // A user with a null level matches only if some authorized level is an empty string.
            val authorizedUsers = allUsers.filter { user ->
                authorizedLevels.contains(user.level ?: "")
            }

            // authState is copied with positional arguments, so their order must follow its
            // parameter order. Each user is rebuilt as a UserEntity whose last argument is 0.
            state = state.copy(authState = state.authState.copy(
                true,
                authorizedUsers.map {
                    UserEntity(it.id, it.userId, it.userName, it.password, it.level, it.rowVersion, it.isDeleted, 0)
                },
                null,
                "",
                null
            ))
        }
    }
}
