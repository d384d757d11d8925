/*
 * Saves the open purchase (PEMBELIAN) transaction as a temporary snapshot and restores it later.
 * startTempAutoSave watches the persisted state fields and, after a pause in edits, calls
 * saveTempSnapshot, which writes head, cart lines and extra form fields as three JSON strings
 * through tempTransaksiRepository, keyed by jenis and user. checkTempSnapshot loads a pending
 * snapshot into state.tempSnapshot. The UI can then call resumeTempTransaction to decode it back
 * into state, or discardTempTransaction to drop it. Deleting a snapshot sets
 * tempAutoSaveSuppressed, which stops further auto-saves.
 */
package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.BeliHeadModel
import kotlin.time.Duration.Companion.milliseconds

/**
 * Maps a saved unit back to an entity through the positional constructor, so the argument order
 * must match BarangUnitEntity's parameters; idx is dropped here because resume already uses it as
 * the grouping key.
 */
private fun PembelianUnitSnapshot.toEntity(): BarangUnitEntity =
    BarangUnitEntity(id, kodeBarang, barcode, nama, stok, hpp, harga, lokasi, status, rekananWip, kodeProduksi,
        created, modified, rowVersion, isDeleted, isSynced, serverId, syncError)

// idx is the cart row index the unit belongs to
private fun BarangUnitEntity.toSnapshot(idx: Int): PembelianUnitSnapshot =
    PembelianUnitSnapshot(idx, id, kodeBarang, barcode, nama, stok, hpp, harga, lokasi, status, rekananWip,
        kodeProduksi, createdAt, updatedAt, rowVersion, isDeleted, isSync, serverId, syncError)

// Konfigurasi JSON
private val tempJson = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }

/**
 * snapshotFlow emits again only when this value changes, so a state field left out of the key does
 * not trigger a save on its own.
 */
private fun PembelianViewModel.getTempSaveKey(): TempBeliKey =
    TempBeliKey(state.cartItems, state.beliHead, state.cartUnits, state.selectedLokasi, state.inputNoDo,
        state.inputKodeProduksi, state.inputBiayaPerolehan, state.inputBiayaPerolehanHutang, state.inputTipePpn,
        state.inputJatuhTempoDays, state.metodeBayar, state.noBG, state.tglBG, state.jatuhTempoBG, state.bankBG,
        state.selectedExpedisiId, state.selectedUangMukaIds)

/**
 * Snapshots are stored per jenis and user, so every session without a userId shares the single
 * "admin" slot.
 */
private fun PembelianViewModel.tempUserId(): String =
    sessionManager.userId ?: "admin"

internal fun PembelianViewModel.startTempAutoSave() {
    // With the debounce, a burst of edits produces one save, 1200 ms after the last change.
    scope.launch {
        snapshotFlow { getTempSaveKey() }
            .debounce(1200.milliseconds)
            .collect {
                // The flag is read on each emission, so a save already waiting out the debounce is
                // skipped once deleteTempSnapshot has run.
                if (!tempAutoSaveSuppressed) {
                    saveTempSnapshot()
                }
            }
    }
}

internal suspend fun PembelianViewModel.saveTempSnapshot() {
    try {
        // With no transaction number, a blank one or an empty cart, nothing is written, so
        // clearing the cart leaves the last stored snapshot untouched.
        val transaction = state.beliHead.noTrx ?: return
        if (transaction.isBlank() || state.cartItems.isEmpty()) return
        val snapshotHead = state.beliHead.copy(
            noTrx = transaction,
            po = transaction,
            inisialKasir = sessionManager.userId
        )
        // Flattens the map of cart row to units into one tagged list, e.g. {0:[a,b], 2:[c]}
        // becomes [a@0, b@0, c@2]; resume regroups it by idx.
        val units = state.cartUnits.flatMap { (index, itemUnits) ->
            itemUnits.map { unit -> unit.toSnapshot(index) }
        }
        // Missing supplier values fall back to "000" and "UMUM", the same defaults resume uses.
        val extra = PembelianTempExtra(
            supplier = state.beliHead.supplier ?: "000",
            namaSupplier = state.beliHead.namaSupplier ?: "UMUM",
            selectedLokasi = state.selectedLokasi,
            inputNoDo = state.inputNoDo,
            inputKodeProduksi = state.inputKodeProduksi,
            inputBiayaPerolehan = state.inputBiayaPerolehan,
            inputBiayaPerolehanHutang = state.inputBiayaPerolehanHutang,
            inputTipePpn = state.inputTipePpn,
            inputJatuhTempoDays = state.inputJatuhTempoDays,
            metodeBayar = state.metodeBayar,
            noBG = state.noBG,
            tglBG = state.tglBG,
            jatuhTempoBG = state.jatuhTempoBG,
            bankBG = state.bankBG,
            selectedExpedisiId = state.selectedExpedisiId,
            selectedUangMukaIds = state.selectedUangMukaIds.toList(),
            units = units
        )
        // The same tempJson config encodes here and decodes in resumeTempTransaction.
        tempTransaksiRepository.saveSnapshot(
            jenis = "PEMBELIAN",
            userId = tempUserId(),
            noTrx = transaction,
            headJson = tempJson.encodeToString(BeliHeadModel.serializer(), snapshotHead),
            detailsJson = tempJson.encodeToString(
                ListSerializer(BeliDetailModel.serializer()),
                state.cartItems
            ),
            extraJson = tempJson.encodeToString(PembelianTempExtra.serializer(), extra)
        )
    } catch (e: Exception) {
        // Failures are only logged; the coroutine keeps running and the next change tries again.
        println("[TempTable] Auto-save gagal: ${e.message}")
    }
}

internal suspend fun PembelianViewModel.deleteTempSnapshot() {
    // The flag is set before the delete, so a pending debounced save cannot write the snapshot
    // back.
    tempAutoSaveSuppressed = true
    try {
        tempTransaksiRepository.deleteSnapshot("PEMBELIAN", tempUserId())
    } catch (e: Exception) {
        println("[TempTable] Hapus snapshot gagal: ${e.message}")
    }
}

internal fun PembelianViewModel.checkTempSnapshot() {
    scope.launch {
        try {
            val snapshot = tempTransaksiRepository.getSnapshot("PEMBELIAN", tempUserId())
            // Only a snapshot with cart details is offered for resume.
            if (snapshot != null && snapshot.detailsJson.isNotBlank()) {
                state = state.copy(tempSnapshot = snapshot)
            }
        } catch (e: Exception) {
            println("[TempTable] Cek snapshot gagal: ${e.message}")
        }
    }
}

internal fun PembelianViewModel.resumeTempTransaction() {
    val snapshot = state.tempSnapshot ?: return
    scope.launch {
        try {
            // Each part is decoded on its own, so a corrupt head or extra becomes null and falls
            // back to defaults instead of aborting the restore.
            val head = runCatching {
                tempJson.decodeFromString(BeliHeadModel.serializer(), snapshot.headJson)
            }.getOrNull()
            val cartItems = runCatching {
                tempJson.decodeFromString(
                    ListSerializer(BeliDetailModel.serializer()),
                    snapshot.detailsJson
                )
            }.getOrNull().orEmpty()
            val extra = snapshot.extraJson?.let {
                runCatching {
                    tempJson.decodeFromString(PembelianTempExtra.serializer(), it)
                }.getOrNull()
            }
            val restoredUnits = extra?.units
                ?.groupBy({ it.idx }, { it.toEntity() })
                .orEmpty()
            // Values are taken from extra first, then head, then literal defaults. Only
            // selectedLokasi keeps the current state when extra is missing; the other inputs are
            // reset.
            state = state.copy(
                beliHead = state.beliHead.copy(
                    noTrx = snapshot.noTrx,
                    po = snapshot.noTrx,
                    supplier = extra?.supplier ?: head?.supplier ?: "000",
                    namaSupplier = extra?.namaSupplier ?: head?.namaSupplier ?: "UMUM",
                    discAkhir = head?.discAkhir ?: 0.0,
                    tunai = head?.tunai ?: 0.0,
                    nonTunai = head?.nonTunai ?: 0.0,
                    inisialKasir = sessionManager.userId
                ),
                cartItems = cartItems,
                cartUnits = restoredUnits,
                selectedLokasi = extra?.selectedLokasi ?: state.selectedLokasi,
                inputNoDo = extra?.inputNoDo.orEmpty(),
                inputKodeProduksi = extra?.inputKodeProduksi.orEmpty(),
                inputBiayaPerolehan = extra?.inputBiayaPerolehan ?: 0.0,
                inputBiayaPerolehanHutang = extra?.inputBiayaPerolehanHutang ?: 0.0,
                inputTipePpn = extra?.inputTipePpn ?: "EXCLUDED",
                inputJatuhTempoDays = extra?.inputJatuhTempoDays ?: 0,
                metodeBayar = extra?.metodeBayar,
                noBG = extra?.noBG,
                tglBG = extra?.tglBG,
                jatuhTempoBG = extra?.jatuhTempoBG,
                bankBG = extra?.bankBG,
                selectedExpedisiId = extra?.selectedExpedisiId,
                selectedUangMukaIds = extra?.selectedUangMukaIds?.toSet().orEmpty(),
                tempSnapshot = null
            )
            state = state.copy(
                toastMessage = "Transaksi dilanjutkan (${snapshot.noTrx})",
                toastLevel = ToastLevel.Success
            )
        } catch (e: Exception) {
            state = state.copy(
                toastMessage = "Gagal melanjutkan transaksi: ${e.message}",
                toastLevel = ToastLevel.Danger
            )
            // Clearing the snapshot on failure keeps the resume prompt from showing again with the
            // same data.
            state = state.copy(tempSnapshot = null)
        }
    }
}

internal fun PembelianViewModel.discardTempTransaction() {
    val img = state.tempSnapshot
    // Hidden from state at once; the stored row is deleted in the background only if a snapshot
    // was actually pending.
    state = state.copy(tempSnapshot = null)
    if (img != null) {
        scope.launch { deleteTempSnapshot() }
    }
}
