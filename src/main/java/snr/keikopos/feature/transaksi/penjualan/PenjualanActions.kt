/*
 * Holds the cash-register sales actions as extension functions on PenjualanViewModel; each one
 * replaces the state with a changed copy. Item entry cleans the numeric fields and sets satuan,
 * price and focus requests. Payment runs from onPaymentMethodSelected, which prefills the card
 * amount, through validatePayment to the save calls; the underpaid dialog either moves the rest to
 * card or saves as credit. runSaveTransaction does the database write, points, receipt, drawer and
 * pole display, then resets the screen on the Main dispatcher. Voiding goes from showVoidReason to
 * confirmVoid, through the supervisor PIN when the total is above the limit, and ends in runVoid.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlin.time.Clock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.BatchStockEntity
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.PeripheralManager
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.models.VoidPreviewData
import snr.keikopos.models.v_BarangModel
import snr.keikopos.util.DateTimeUtils

/*
 * The view-model actions the screen and key handler call that the other action files do not
 * declare: item entry, payment, the save step, void with supervisor PIN and the batch dialog.
 */

private const val VOID_PIN_LIMIT = 200_000.0

/**
 * Keeps only digits, '.' and ','; e.g. "1a.5-0" becomes "1.50", so a minus sign cannot enter
 * through these inputs.
 */
private fun numeric(value: String) = value.filter { it.isDigit() || it == '.' || it == ',' }

// =========================================================
// INPUT BARANG
// =========================================================
internal fun PenjualanViewModel.onKodeInputChange(value: String) {
    // Stored as typed; the lookup happens only in addFromKodeInput.
    state = state.copy(kodeInput = value)
}

internal fun PenjualanViewModel.onQtyInputChange(value: String) {
    state = state.copy(qtyInput = numeric(value))
}

internal fun PenjualanViewModel.onHargaInputChange(value: String) {
    state = state.copy(hargaInput = numeric(value))
}

internal fun PenjualanViewModel.onItemDiscInputChange(value: String) {
    state = state.copy(itemDiscInput = numeric(value))
}

/** A satuan of the item's multi-price list: its konversi and its price become the line's. */
internal fun PenjualanViewModel.onSatuanChange(satuan: String) {
    // An unknown satuan falls back to konversi 1. The price is taken from hargaGab first, then the
    // multi price, then the base price times konversi. E.g. a base of 5000 with qty 12 and no
    // multi price gives 60000.
    val multi = state.availableSatuan.find { it.satuan == satuan }
    val barang = state.activeBarang
    val konversi = multi?.qty ?: 1.0
    val harga = multi?.hargaGab ?: multi?.harga ?: ((barang?.harga ?: 0.0) * konversi)
    state = state.copy(selectedSatuan = satuan, activeKonversi = konversi, hargaInput = formatInputNumber(harga))
}

internal fun PenjualanViewModel.onLokasiChange(lokasi: String) {
    state = state.copy(selectedLokasi = lokasi)
    // Also written to the session, so the chosen location is kept beyond this state.
    sessionManager.lokasi = lokasi
}

internal fun PenjualanViewModel.onHargaOptionSelected(label: String, price: Double) {
    state = state.copy(selectedHargaLabel = label, hargaInput = formatInputNumber(price))
}

/** Records the field that has focus now (read by the Enter flows). */
internal fun PenjualanViewModel.updateFocusTarget(target: PenjualanState.FocusTarget) {
    // activeFocus records where focus is; focusRequesterTarget asks the screen to move it. The two
    // are separate fields.
    state = state.copy(activeFocus = target)
}

/** The requested focus was applied by the screen. */
internal fun PenjualanViewModel.consumeFocus() {
    // Resetting the request to None lets the same target be requested again later.
    state = state.copy(focusRequesterTarget = PenjualanState.FocusTarget.None)
}

internal fun PenjualanViewModel.onScanBarcodeFromScanner(barcode: String) {
    // A blank scan is ignored; otherwise the trimmed code takes the same path as a typed one.
    if (barcode.isBlank()) return
    state = state.copy(kodeInput = barcode.trim())
    addFromKodeInput()
}

/** The "Tambah" step: the found item goes in, otherwise the typed code is looked up. */
internal fun PenjualanViewModel.addToCart() {
    if (state.activeBarang != null) addItemToCart() else addFromKodeInput()
}

internal fun PenjualanViewModel.openFindBarang() {
    state = state.copy(isFindBarangVisible = true)
}

internal fun PenjualanViewModel.closeFindBarang() {
    // Closing the search returns focus to the Kode field.
    state = state.copy(isFindBarangVisible = false, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

internal fun PenjualanViewModel.onBarangMultiSelected(selected: Map<String, Pair<v_BarangModel, Double>>) {
    // The dialog closes first; an empty selection adds nothing.
    state = state.copy(isFindBarangVisible = false)
    if (selected.isNotEmpty()) addMultipleBarangs(selected)
}

internal fun PenjualanViewModel.onRemoveCartItem(index: Int) = removeCartItem(index)

internal fun PenjualanViewModel.selectUnitMain(unit: BarangUnitEntity) = selectUnit(unit)

internal fun PenjualanViewModel.selectUnitEceran(units: List<BarangUnitEntity>) = selectMultipleUnits(units)

internal fun PenjualanViewModel.toggleCustomerInfo() {
    val expanded = !state.isCustomerInfoExpanded
    state = state.copy(isCustomerInfoExpanded = expanded)
    // Persisted in the session, like the location.
    sessionManager.isCustomerInfoExpanded = expanded
}

// =========================================================
// BATCH
// =========================================================
internal fun PenjualanViewModel.openBatchDialog(index: Int) {
    // An index outside the cart does nothing.
    val item = state.cartItems.getOrNull(index) ?: return
    // Loading runs in a coroutine; a failed query becomes an empty list, so the dialog still
    // opens.
    scope.launch {
        val batches = try {
            // Keeps rows not marked deleted; when the line has a location, only that location's
            // batches are kept. A null kode is queried as "".
            DatabaseHelper.database.batchStockDao().selectByBarang(item.kodeBarang ?: "")
                .filter { it.isDeleted == 0 && (item.lokasi.isNullOrBlank() || it.lokasi == item.lokasi) }
        } catch (e: Exception) {
            emptyList()
        }
        // The dialog opens with the line's current batch; the expiry starts blank.
        state = state.copy(
            showBatchDialog = true,
            batchDialogIndex = index,
            batchDialogNoBatch = item.noBatchPermanen ?: "",
            batchDialogTglExpired = "",
            batchDialogAvailable = batches,
        )
    }
}

internal fun PenjualanViewModel.closeBatchDialog() {
    // An index of -1 marks that no line is being edited.
    state = state.copy(showBatchDialog = false, batchDialogIndex = -1, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

/** Sets the batch of the cart line the dialog was opened for. */
internal fun PenjualanViewModel.onBatchDialogSelect(noBatch: String, tglExpired: String) {
    // The index is read before closeBatchDialog resets it to -1. A stale index leaves the cart
    // unchanged, and a blank batch clears the line's batch to null.
    val index = state.batchDialogIndex
    val cart = state.cartItems.toMutableList()
    if (index in cart.indices) cart[index] = cart[index].copy(noBatchPermanen = noBatch.ifBlank { null })
    state = state.copy(cartItems = cart, batchDialogNoBatch = noBatch, batchDialogTglExpired = tglExpired)
    closeBatchDialog()
}

/** Batch picked for the item being entered (before it goes into the cart). */
internal fun PenjualanViewModel.onBatchSelected(noBatch: String, tglExpired: String?, lokasi: String?) {
    // A batch with a location replaces the selected location; without one, the current location
    // stays.
    state = state.copy(
        noBatchInput = noBatch,
        tglExpiredInput = tglExpired ?: "",
        selectedLokasi = lokasi ?: state.selectedLokasi,
    )
}

internal fun PenjualanViewModel.selectBatch(batch: BatchStockEntity) = onBatchSelected(batch.noBatch, batch.tglExp, batch.lokasi)

// =========================================================
// PEMBAYARAN
// =========================================================
internal fun PenjualanViewModel.onCashInputChange(value: String) {
    state = state.copy(cashInput = numeric(value))
}

internal fun PenjualanViewModel.onDiscountAkhirChange(value: String) {
    state = state.copy(discAkhirInput = numeric(value))
}

/** "TUNAI" or "KARTU"/"EDC"; a card payment is prefilled with what cash and points leave open. */
internal fun PenjualanViewModel.onPaymentMethodSelected(method: String) {
    // Any method other than "TUNAI", in any letter case, counts as card.
    val isCard = !method.equals("TUNAI", ignoreCase = true)
    // E.g. total 150000, cash 100000 and points 20000 leave 30000 to prefill as the card amount;
    // an overpaid total clamps to 0.
    val rest = (state.totalBayar - state.cashInput.toDoubleLocale() - state.pointPayInput.toDoubleLocale()).coerceAtLeast(0.0)
    state = state.copy(
        metodeBayar = method,
        isCardPayment = isCard,
        cardInput = if (isCard) formatInputNumber(rest) else "0",
        selectedBank = if (isCard) state.selectedBank.ifBlank { state.availableBanks.firstOrNull()?.substringBefore(" - ")?.trim() ?: "" } else state.selectedBank,
        focusRequesterTarget = if (isCard) PenjualanState.FocusTarget.Card else PenjualanState.FocusTarget.Cash,
    )
}

/**
 * Rules a payment must meet before it is saved; a refusal shows why. A card payment needs an EDC
 * bank and may not exceed the amount due (card change is never given).
 */
internal fun PenjualanViewModel.validatePayment(): Boolean {
    val card = state.cardInput.toDoubleLocale()
    val cash = state.cashInput.toDoubleLocale()
    val point = state.pointPayInput.toDoubleLocale()
    // The first failing rule decides the message, so the order of checks matters. Cash is not in
    // the total check because cash may exceed what is due and give change. E.g. total 100000 with
    // card 90000 and points 15000 gives 105000, which is above 100000.01 and refused.
    val error = when {
        cash < 0 || card < 0 || point < 0 -> "Nilai pembayaran tidak boleh negatif"
        state.discAkhirInput.toDoubleLocale() > state.subtotal -> "Diskon melebihi subtotal"
        card > 0 && state.selectedBank.isBlank() -> "Pilih bank EDC untuk pembayaran kartu"
        card + point > state.totalBayar + 0.01 -> "Pembayaran kartu melebihi total"
        // Without a customer the balance counts as 0, so any point payment is refused.
        point > 0 && point > (state.customerModel?.point ?: 0.0) -> "Poin customer tidak cukup"
        else -> null
    }
    if (error != null) notify(error, ToastLevel.Warning)
    return error == null
}

internal fun PenjualanViewModel.simpanTransaksi(onDone: (String, Double, Double, Double, Double, Boolean) -> Unit) {
    // Number and total are taken before savePendingTransaction; cash, card and change are read
    // after it returns. The last argument tells onDone whether the receipt is printed: false here,
    // true in cetakTransaksi.
    val noTrx = state.noTrx
    val total = state.totalBayar
    savePendingTransaction(isPending = false, shouldPrint = false)
    onDone(noTrx, total, state.cashInput.toDoubleLocale(), state.cardInput.toDoubleLocale(), state.kembali, false)
}

internal fun PenjualanViewModel.cetakTransaksi(onDone: (String, Double, Double, Double, Double, Boolean) -> Unit) {
    val noTrx = state.noTrx
    val total = state.totalBayar
    savePendingTransaction(isPending = false, shouldPrint = true)
    onDone(noTrx, total, state.cashInput.toDoubleLocale(), state.cardInput.toDoubleLocale(), state.kembali, true)
}

/** Holds the cart without the confirmation dialog. */
internal fun PenjualanViewModel.simpanDanDraft() {
    // An empty cart cannot be held.
    if (state.cartItems.isEmpty()) { notify("Keranjang masih kosong", ToastLevel.Warning); return }
    confirmPendingSave()
}

internal fun PenjualanViewModel.showPendingSave() = openPendingSave()

internal fun PenjualanViewModel.onDefaultAfterFinishOptionChange(print: Boolean) {
    // The stored option is the inverse of printing: print=false means saving as pending.
    state = state.copy(saveOptionIsPending = !print)
}

internal fun PenjualanViewModel.closeChangeModal() {
    state = state.copy(showChangeModal = false, focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

/** "Ya": the rest is paid by card. */
internal fun PenjualanViewModel.handleUnderpaidYes() {
    // The remainder excludes points. E.g. total 80000, cash 50000 and points 0 put 30000 on the
    // card.
    val rest = (state.totalBayar - state.cashInput.toDoubleLocale() - state.pointPayInput.toDoubleLocale()).coerceAtLeast(0.0)
    state = state.copy(showUnderpaidConfirmation = false)
    onPaymentMethodSelected("EDC")
    state = state.copy(cardInput = formatInputNumber(rest))
}

/** "Lanjut Simpan": saved as credit (not paid in full); only a named customer may owe. */
internal fun PenjualanViewModel.handleUnderpaidNo() {
    state = state.copy(showUnderpaidConfirmation = false)
    // Walk-in ("000") or blank customers cannot owe; only after this check does the payment pass
    // validation and save with a print.
    if (state.customerKode.isBlank() || state.customerKode == "000") {
        notify("Kurang bayar hanya untuk customer terdaftar", ToastLevel.Warning)
        return
    }
    if (validatePayment()) executeSaveTransaction(isPending = false, shouldPrint = true)
}

internal fun PenjualanViewModel.handleUnderpaidCancel() {
    // Cancelling returns focus to the cash field to retype the amount.
    state = state.copy(showUnderpaidConfirmation = false, focusRequesterTarget = PenjualanState.FocusTarget.Cash)
}

/**
 * The save step after the head and lines are built: writes them through the repository (which
 * moves the stock), books the customer's points, prints, kicks the drawer, shows the change and
 * starts the next sale.
 */
internal suspend fun PenjualanViewModel.runSaveTransaction(
    isPending: Boolean,
    head: JualHeadModel,
    details: List<JualDetailModel>,
    isNotUmum: Boolean,
    poin: Double,
    pointTotal: Double,
    shouldPrint: Boolean,
    tunaiDb: Double,
    cardTotal: Double,
) {
    // A failure in the repository save or the points update lands in the outer catch. The receipt
    // and the drawer have their own catches, so their failures do not undo the save.
    try {
        jualRepository.saveTransaction(head, details, isPending)
        // Only final sales of a non-UMUM customer change points, by earned minus redeemed. E.g.
        // balance 100, earned 5 and redeemed 20 give 85.
        if (!isPending && isNotUmum && (poin > 0 || pointTotal > 0)) {
            customerRepository.getCustomerByKode(head.customer ?: "")?.let { c ->
                customerRepository.saveCustomer(c.copy(point = (c.point ?: 0.0) + poin - pointTotal))
            }
        }
        // The temp snapshot is removed once the save has gone through.
        deleteTempSnapshot()
        val change = head.change ?: 0.0
        if (!isPending) {
            if (shouldPrint) {
                try {
                    printReceipt(
                        head.noTrx, head.namaCustomer ?: "UMUM", details, state.subtotal, head.discAkhir ?: 0.0,
                        head.total ?: 0.0, state.cashInput.toDoubleLocale(), cardTotal, change, head.userId ?: "", isReprint = false,
                    )
                } catch (e: Exception) {
                    // A failed print becomes a Warning, which blocks the success toast below so
                    // this message stays visible.
                    notify("Transaksi tersimpan, nota gagal dicetak: ${e.message}", ToastLevel.Warning)
                }
            }
            // The drawer opens when printing, or without a print when the session setting allows
            // it; its errors are ignored.
            if (shouldPrint || sessionManager.cashDrawerOpenWithoutPrint) {
                try { PeripheralManager.openCashDrawerIfConfigured(tunaiDb, sessionManager) } catch (_: Exception) {}
            }
            PeripheralManager.showOnPole(sessionManager, "Total ${formatCurrency(head.totalBayar ?: 0.0)}\nKembali ${formatCurrency(change)}")
        }
        // Screen state is reset on the Main dispatcher.
        withContext(Dispatchers.Main) {
            state = state.copy(
                isSaving = false,
                isPendingSaveVisible = false,
                showUnderpaidConfirmation = false,
                showChangeModal = !isPending,
                lastChange = change,
            )
            // The success toast is shown unless a warning message is already pending.
            if (state.toastLevel != ToastLevel.Warning || state.toastMessage == null) {
                notify(if (isPending) "Transaksi ditahan" else "Transaksi ${head.noTrx} tersimpan", ToastLevel.Success)
            }
            // newTransaction prepares the screen for the next sale.
            newTransaction()
        }
    } catch (e: Exception) {
        // On failure only the saving flag is cleared; the cart and dialogs stay as they were so
        // the sale can be retried.
        state = state.copy(isSaving = false)
        notify("Gagal menyimpan transaksi: ${e.message}", ToastLevel.Danger)
    }
}

// =========================================================
// BATAL / VOID
// =========================================================

/** F2: asks before the cart is voided; an empty cart has nothing to void. */
internal fun PenjualanViewModel.confirmCancel(confirmKasNavigation: Boolean) {
    // An empty cart is refused only when the request is not part of navigation.
    if (state.cartItems.isEmpty() && !confirmKasNavigation) {
        notify("Keranjang masih kosong", ToastLevel.Info)
        return
    }
    state = state.copy(isConfirmCancelVisible = true, confirmCancelShouldClose = confirmKasNavigation)
}

internal fun PenjualanViewModel.closeConfirmCancel() {
    state = state.copy(isConfirmCancelVisible = false, confirmCancelShouldClose = false)
}

/** Opens the reason dialog for voiding the current (unsaved) cart. */
internal fun PenjualanViewModel.showVoidReason() {
    // The preview records total, item count and customer now; confirmVoid's PIN limit reads the
    // total from it.
    state = state.copy(
        showVoidReasonDialog = true,
        voidReason = "",
        voidTargetType = "DRAFT",
        voidTargetNoTrx = state.noTrx,
        voidPreview = VoidPreviewData(
            noTrx = state.noTrx,
            total = state.totalBayar,
            totalItem = state.cartItems.size,
            namaCustomer = state.customerNama,
            voidType = "DRAFT",
        ),
    )
}

internal fun PenjualanViewModel.closeVoidReason() {
    state = state.copy(showVoidReasonDialog = false, voidReason = "", focusRequesterTarget = PenjualanState.FocusTarget.Kode)
}

internal fun PenjualanViewModel.onVoidReasonChange(value: String) {
    state = state.copy(voidReason = value)
}

internal fun PenjualanViewModel.clearVoidPreview() {
    state = state.copy(voidPreview = null)
}

/** A reason of at least 3 characters is needed; above 200 000 a supervisor PIN as well. */
internal fun PenjualanViewModel.confirmVoid() {
    // Leading and trailing spaces do not count toward the 3 characters.
    if (state.voidReason.trim().length < 3) {
        notify("Alasan minimal 3 karakter", ToastLevel.Warning)
        return
    }
    // Strictly above the limit: 200000 exactly needs no PIN, 250000 opens the PIN dialog.
    if ((state.voidPreview?.total ?: 0.0) > VOID_PIN_LIMIT) {
        state = state.copy(showSupervisorPinDialog = true, supervisorPinInput = "", supervisorPinError = null)
        return
    }
    // Below the limit, the cashier counts as the approver.
    scope.launch { runVoid(approvedBy = sessionManager.userId ?: "") }
}

internal fun PenjualanViewModel.onSupervisorPinChange(value: String) {
    state = state.copy(supervisorPinInput = value, supervisorPinError = null)
}

internal fun PenjualanViewModel.closeSupervisorPin() {
    state = state.copy(showSupervisorPinDialog = false, supervisorPinInput = "", supervisorPinError = null)
}

/** The PIN is the password of a user whose access level has the "Editing" permission. */
internal fun PenjualanViewModel.confirmSupervisorPin() {
    // The PIN is read before the coroutine starts, so later typing does not change what is
    // checked.
    val pin = state.supervisorPinInput
    scope.launch {
        val supervisor = try {
            // The approver is the first user whose level has the Editing permission and whose
            // password equals the PIN; an empty PIN never matches, and a failed lookup counts as a
            // wrong PIN.
            val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission("Editing") }.map { it.level }
            userRepository.getAllUsers().firstOrNull { it.level in levels && pin.isNotEmpty() && it.password == pin }
        } catch (e: Exception) {
            null
        }
        if (supervisor == null) {
            state = state.copy(supervisorPinError = "PIN supervisor salah")
            return@launch
        }
        state = state.copy(showSupervisorPinDialog = false, supervisorPinInput = "")
        // userId is the approver's name in the log, with id when it is null.
        runVoid(approvedBy = supervisor.userId ?: supervisor.id)
    }
}

/** Voids the target: a saved sale is deleted (its stock comes back) and logged; a draft cart is logged as abandoned. */
private suspend fun PenjualanViewModel.runVoid(approvedBy: String) {
    val reason = state.voidReason.trim()
    // Only the "VOID" type deletes a saved sale and writes a log row; any other type, such as the
    // "DRAFT" set by showVoidReason, goes to executeVoid.
    if (state.voidTargetType == "VOID") {
        val noTrx = state.voidTargetNoTrx
        try {
            jualRepository.deleteTransaction(noTrx)
            // The log id comes from the current epoch milliseconds.
            DatabaseHelper.database.jualVoidDao().upsert(
                JualVoidEntity(
                    id = "JV-VOID-${Clock.System.now().toEpochMilliseconds()}",
                    tipe = "VOID",
                    refId = noTrx,
                    nilai = state.voidPreview?.total ?: 0.0,
                    customer = state.voidPreview?.namaCustomer,
                    disetujuiOleh = approvedBy,
                    dieksekusiOleh = sessionManager.userId ?: "",
                    alasan = reason,
                    createdAt = DateTimeUtils.getCurrentDateTimeString(),
                )
            )
            notify("Transaksi $noTrx dibatalkan", ToastLevel.Warning)
            // The transaction list is reloaded so the deleted sale disappears.
            loadTransactions()
        } catch (e: Exception) {
            notify("Gagal membatalkan transaksi: ${e.message}", ToastLevel.Danger)
        }
    } else {
        executeVoid(reason)
    }
    // The dialogs and the preview are cleared whatever the outcome, even after a failed delete.
    state = state.copy(showVoidReasonDialog = false, voidReason = "", voidPreview = null, isConfirmCancelVisible = false)
}

// =========================================================
// PPOB
// =========================================================

/** Display name of a PPOB product type (e.g. "pulsa" → "Pulsa", "pln" → "Token PLN"). */
internal fun PenjualanViewModel.getMopulDisplayName(tipe: String): String = when (tipe.lowercase().trim()) {
    "pulsa" -> "Pulsa"
    "data" -> "Paket Data"
    "pln" -> "Token PLN"
    "etoll" -> "E-Money"
    "game" -> "Voucher Game"
    "voucher" -> "Voucher"
    "pgn" -> "Gas PGN"
    "emeterai" -> "e-Meterai"
    else -> tipe.trim().replaceFirstChar { it.uppercase() }
}

/** Shows the status of an earlier prepaid purchase from the local PPOB history. */
internal fun PenjualanViewModel.doMopulInquiry(refId: String) {
    // Looks up the local history only, by refId. A failure reads as not found, and the status,
    // message and SN lines skip the null ones.
    scope.launch {
        val trx = try {
            mopulPrepaidRepository.getHistory().firstOrNull { it.refId == refId }
        } catch (e: Exception) {
            null
        }
        state = state.copy(
            mopulRefId = refId,
            mopulResponseText = if (trx == null) "Transaksi $refId tidak ditemukan"
            else listOfNotNull("Status: ${trx.status ?: "-"}", trx.message, trx.sn?.let { "SN: $it" }).joinToString("\n"),
        )
    }
}

/**
 * Each focus handler records only gaining focus; losing it changes nothing.
 */
internal fun PenjualanViewModel.onKodeFocusChanged(focused: Boolean) { if (focused) updateFocusTarget(PenjualanState.FocusTarget.Kode) }

internal fun PenjualanViewModel.onQtyFocusChanged(focused: Boolean) { if (focused) updateFocusTarget(PenjualanState.FocusTarget.Qty) }

internal fun PenjualanViewModel.onHargaFocusChanged(focused: Boolean) { if (focused) updateFocusTarget(PenjualanState.FocusTarget.Harga) }

internal fun PenjualanViewModel.onDiscFocusChanged(focused: Boolean) { if (focused) updateFocusTarget(PenjualanState.FocusTarget.Disc) }
