/*
 * Keeps the sale in progress as a JSON snapshot in a temp table, keyed by type "PENJUALAN" and
 * user, and restores it later. startTempAutoSave watches a key built from state and calls
 * saveTempSnapshot after a quiet period. saveTempSnapshot stores the header, cart lines and
 * payment inputs as three JSON strings. checkTempSnapshot waits for initialLoadJob, then passes
 * any snapshot with details to resumeTempTransaction, which decodes it back into state. Errors are
 * caught and printed or shown as a toast, never rethrown.
 */
package snr.keikopos.feature.transaksi.penjualan

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.debounce
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import snr.keikopos.db.entities.TempTransaksiEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.JualDetailModel
import snr.keikopos.models.JualHeadModel
import snr.keikopos.util.DateTimeUtils

/**
 * ignoreUnknownKeys lets a snapshot with fields the current models lack still decode instead of
 * throwing.
 */
private val tempJson = Json { ignoreUnknownKeys = true }

// Kunci perubahan state yang memicu auto-save.
private val PenjualanViewModel.tempSaveKey: TempJualKey
    get() = TempJualKey(
        cart = state.cartItems,
        customer = state.customerKode,
        cash = state.cashInput,
        card = state.cardInput,
        point = state.pointPayInput,
        discAkhir = state.discAkhirInput,
        bank = state.selectedBank,
        isCard = state.isCardPayment,
        lokasi = state.selectedLokasi,
        metode = state.metodeBayar,
        noBG = state.noBG,
        tglBG = state.tglBG,
        tempoBG = state.jatuhTempoBG,
        bankBG = state.bankBG
    )

/**
 * Save, check and delete all use this fallback, so they address the same row even without a
 * session user.
 */
private fun PenjualanViewModel.tempUserId(): String = sessionManager.userId ?: "admin"

/**
 * Runs for the life of scope; call once, or each call adds another collector.
 */
@OptIn(FlowPreview::class)
internal fun PenjualanViewModel.startTempAutoSave() {
    scope.launch {
        // snapshotFlow emits when the key differs from the last one. debounce then waits 1200 ms:
        // typing 5, 0, 0 within a second gives one save, 1.2 s after the last key.
        snapshotFlow { tempSaveKey }
            .debounce(1200.toDuration(DurationUnit.MILLISECONDS))
            .collect {
                // The emitted key is ignored; saveTempSnapshot reads the current state itself.
                saveTempSnapshot()
            }
    }
}

internal suspend fun PenjualanViewModel.saveTempSnapshot() {
    try {
        val trxNo = state.noTrx
        // With a blank number or an empty cart nothing is written, so the previously stored
        // snapshot stays as it was.
        if (trxNo.isBlank() || state.cartItems.isEmpty()) return

        // tanggal is the save time, not the sale start, and noRef simply repeats noTrx.
        val head = JualHeadModel(
            noTrx = trxNo,
            noRef = trxNo,
            tanggal = DateTimeUtils.getCurrentDateTimeString(),
            customer = state.customerKode,
            namaCustomer = state.customerNama,
            userId = sessionManager.userId
        )
        // Holds the inputs that JualHeadModel lacks, so resume can restore the payment form.
        val extra = PenjualanTempExtra(
            customerKode = state.customerKode,
            customerNama = state.customerNama,
            cashInput = state.cashInput,
            cardInput = state.cardInput,
            pointPayInput = state.pointPayInput,
            discAkhirInput = state.discAkhirInput,
            selectedBank = state.selectedBank,
            isCardPayment = state.isCardPayment,
            selectedLokasi = state.selectedLokasi,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG
        )

        // The jenis and userId pair is the same one getSnapshot and deleteSnapshot use.
        tempTransaksiRepository.saveSnapshot(
            jenis = "PENJUALAN",
            userId = tempUserId(),
            noTrx = trxNo,
            headJson = tempJson.encodeToString(JualHeadModel.serializer(), head),
            detailsJson = tempJson.encodeToString(ListSerializer(JualDetailModel.serializer()), state.cartItems),
            extraJson = tempJson.encodeToString(PenjualanTempExtra.serializer(), extra)
        )
    } catch (e: Exception) {
        // Auto-save bersifat best-effort.
        println("[TempTable] Auto-save gagal: ${e.message}")
    }
}

internal suspend fun PenjualanViewModel.deleteTempSnapshot() {
    // Hentikan auto-save sebelum snapshot dihapus.
    tempAutoSaveSuppressed = true
    // The flag is set before the delete runs and stays set even if the delete fails.
    try {
        tempTransaksiRepository.deleteSnapshot(
            jenis = "PENJUALAN",
            userId = tempUserId()
        )
    } catch (e: Exception) {
        println("[TempTable] Hapus snapshot gagal: ${e.message}")
    }
}

internal fun PenjualanViewModel.checkTempSnapshot() {
    scope.launch {
        // Tunggu pemuatan awal selesai sebelum membaca snapshot.
        initialLoadJob?.join()

        try {
            val snap = tempTransaksiRepository.getSnapshot(
                jenis = "PENJUALAN",
                userId = tempUserId()
            )
            // A snapshot with blank details is left untouched and nothing is resumed.
            if (snap != null && snap.detailsJson.isNotBlank()) {
                resumeTempTransaction(snap)
            }
        } catch (e: Exception) {
            println("[TempTable] Cek snapshot gagal: ${e.message}")
        }
    }
}

internal fun PenjualanViewModel.resumeTempTransaction(snap: TempTransaksiEntity) {
    scope.launch {
        try {
            // Each part is decoded on its own, so a corrupt part does not lose the others: head
            // becomes null, details an empty list, and extra null.
            val head = runCatching {
                tempJson.decodeFromString(JualHeadModel.serializer(), snap.headJson)
            }.getOrNull()
            val details = runCatching {
                tempJson.decodeFromString(
                    ListSerializer(JualDetailModel.serializer()),
                    snap.detailsJson
                )
            }.getOrDefault(emptyList())
            val extra = snap.extraJson?.let {
                runCatching { tempJson.decodeFromString(PenjualanTempExtra.serializer(), it) }.getOrNull()
            }

            // Precedence is extra, then head, then a default. For example, with extra null and
            // head customer "C01", customerKode is "C01"; with both null it is "000" and "UMUM".
            // noTrx keeps the snapshot's number unless it is blank.
            state = state.copy(
                noTrx = snap.noTrx.ifBlank { head?.noTrx ?: state.noTrx },
                customerKode = extra?.customerKode ?: head?.customer ?: "000",
                customerNama = extra?.customerNama ?: head?.namaCustomer ?: "UMUM",
                cashInput = extra?.cashInput ?: "0",
                cardInput = extra?.cardInput ?: "0",
                pointPayInput = extra?.pointPayInput ?: "0",
                discAkhirInput = extra?.discAkhirInput ?: "0",
                selectedBank = extra?.selectedBank ?: "",
                isCardPayment = extra?.isCardPayment ?: false,
                selectedLokasi = extra?.selectedLokasi ?: state.selectedLokasi,
                metodeBayar = extra?.metodeBayar,
                noBG = extra?.noBG,
                tglBG = extra?.tglBG,
                jatuhTempoBG = extra?.jatuhTempoBG,
                bankBG = extra?.bankBG,
                cartItems = details,
                focusRequesterTarget = PenjualanState.FocusTarget.Kode
            )
            // The message shows snap.noTrx even when state took its number from the head.
            notify("Transaksi dilanjutkan (${snap.noTrx})", ToastLevel.Success)
        } catch (e: Exception) {
            notify("Gagal melanjutkan transaksi: ${e.message}", ToastLevel.Danger)
        }
    }
}
