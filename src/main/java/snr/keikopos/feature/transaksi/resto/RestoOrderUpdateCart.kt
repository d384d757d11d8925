/*
 * Replaces the stored cart of one table with the given items. Rows for currentMejaId are cleared
 * first, then each item is upserted with a freshly generated random UUID as its id.
 */
package snr.keikopos.feature.transaksi.resto

import java.util.UUID

import snr.keikopos.db.dao.RestoCartDao
import snr.keikopos.db.entities.RestoCartEntity

suspend fun restoOrderUpdateCart(
    restoCartDao: RestoCartDao,
    currentMejaId: String,
    items: List<CartItem>,
) {
    restoCartDao.clearByMeja(currentMejaId)
    // With an empty list the table's cart is simply left cleared.
    if (items.isNotEmpty()) {
        restoCartDao.upsertAll(items.map { item ->
            RestoCartEntity(
                id = UUID.randomUUID().toString(),
                mejaId = currentMejaId,
                kodeBarang = item.kodeBarang,
                namaBarang = item.namaBarang,
                harga = item.harga,
                qty = item.qty,
                catatan = item.catatan,
                sentToKitchen = item.sentToKitchen
            )
        })
    }
}
