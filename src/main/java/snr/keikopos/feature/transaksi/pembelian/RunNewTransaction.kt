/*
 * Resets the purchase screen to a blank transaction. It builds a fresh head with a random id, a
 * newly generated purchase number and the default supplier, and it clears every cart, search and
 * input field.
 */
package snr.keikopos.feature.transaksi.pembelian

import java.util.UUID
import snr.keikopos.models.BeliHeadModel
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

internal suspend fun PembelianViewModel.runNewTransaction() {
    val newTrxNo = IdGenerator.generateTrxNo(TransactionType.PEMBELIAN)
    // The whole reset is one state copy, so the new head and the emptied lists arrive in a single
    // update.
    state = state.copy(
        head = BeliHeadModel(
            id = UUID.randomUUID().toString(),
            TrxNo = newTrxNo,
            TrxWaktu = "000",
            KodeSupplier = "UMUM",
            DiscRp = 0.0,
            DiscPersen = 0.0,
            BiayaLain = 0.0,
            BiayaExp = 0.0,
            PPnRp = 0.0,
            FlagAktif = true,
            UserInsert = sessionManager.userId
        ),
        cart = emptyList(),
        unitsByItem = emptyMap(),
        addedItems = emptyList(),
        editingIndex = -1,
        searchQuery = "",
        kodeProduksi = "",
        noDo = "",
        keterangan = "",
        isBonTerutang = false,
        searchResults = emptyList(),
        supplierResults = emptyList(),
        ppnMode = "EXCLUDED"
    )
}
