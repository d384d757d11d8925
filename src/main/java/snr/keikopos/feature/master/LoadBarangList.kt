/*
 * Fills a set of Compose states with the item list and several per-item stock views, each map
 * keyed by item code. The list comes from the repository, and the other data is read straight from
 * the database DAOs. Each secondary load runs in its own try block, so one failing query empties
 * only its own map and the other maps still load. The function must be called from a coroutine,
 * because it is a suspend function.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.MutableState
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * Load Barang list with stock data.
 * Also loads varian stock, batch stock, and item-unit stock,
 * plus farmasi data for APOTEK tenants.
 */
suspend fun loadBarangList(
    barangRepo: BarangRepository,
    currentTipeUsaha: String,
    listBarangState: MutableState<List<v_BarangModel>>,
    stockMapState: MutableState<Map<String, List<StockPerLokasi>>>,
    varianStockMapState: MutableState<Map<String, List<Pair<String, Double>>>>,
    batchStockMapState: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    unitStockMapState: MutableState<Map<String, Pair<Int, Double>>>,
    farmasiMapState: MutableState<Map<String, BarangFarmasiEntity>>
) {
    // If the repository call throws, this outer catch skips every state update, so all states keep
    // their previous values.
    try {
        val result = barangRepo.getVBarangList()
        // The list is published before any stock map, so observers can briefly see items with
        // stale or missing stock.
        listBarangState.value = result

        // Load actual stock from StockEntity; a failed query counts as no stock
        val allStock = try {
            DatabaseHelper.database.stockDao().selectAllStock()
        } catch (_: Exception) {
            // A failed stock query leaves an empty list, so the stock map is replaced with an
            // empty map rather than kept.
            emptyList()
        }
        // Rows with a null code are grouped under an empty-string key, and a null location becomes
        // an empty string.
        val stockByKode = allStock
            .filter { it.isDeleted == 0 }
            .groupBy { it.kode ?: "" }
            .mapValues { (_, stocks) ->
                stocks.map { StockPerLokasi(lokasi = it.lokasi ?: "", stok = it.stok) }
            }
        stockMapState.value = stockByKode

        // Load varian stock data
        try {
            val variants = DatabaseHelper.database.barangVarianDao().selectAll()
                .filter { it.isDeleted == 0 && it.stok > 0 }
            val varianMap = variants
                .groupBy { it.kodeBarang }
                .mapValues { (_, vs) ->
                    vs.map { v ->
                        val nilai = buildString {
                            // For example, nilai1 "M" and nilai2 "Merah" give "M/Merah"; a null
                            // nilai1 with nilai2 "X" gives "/X".
                            append(v.nilai1 ?: "")
                            if (v.nilai2 != null) append("/${v.nilai2}")
                        }
                        Pair(nilai, v.stok)
                    }
                }
            varianStockMapState.value = varianMap
        } catch (_: Exception) {
            varianStockMapState.value = emptyMap()
        }

        // Load batch stock data
        try {
            val batches = DatabaseHelper.database.batchStockDao().selectAll()
                .filter { it.isDeleted == 0 && it.stok > 0 }
            val batchMap = batches
                .groupBy { it.kodeBarang }
                .mapValues { (_, bs) ->
                    bs.map { b -> Triple(b.noBatch, b.lokasi, b.stok) }
                }
            batchStockMapState.value = batchMap
        } catch (_: Exception) {
            batchStockMapState.value = emptyMap()
        }

        // Load item-unit stock data
        try {
            val units = DatabaseHelper.database.barangUnitDao().selectAllList()
                .filter { it.isDeleted == 0 && it.status == "TERSEDIA" }
            // For example, three available units with stok 1, 1 and 2 give Pair(3, 4.0).
            val unitMap = units
                .groupBy { it.kodeBarang }
                .mapValues { (_, us) ->
                    Pair(us.size, us.sumOf { it.stok })
                }
            unitStockMapState.value = unitMap
        } catch (_: Exception) {
            unitStockMapState.value = emptyMap()
        }

        // Load farmasi data for APOTEK
        if (currentTipeUsaha == "APOTEK") {
            // Non-APOTEK tenants never touch farmasiMapState, so it keeps whatever it held before.
            try {
                val farmasiList = DatabaseHelper.database.barangFarmasiDao().selectAll()
                // If several rows share a kodeBarang, associateBy keeps the last one. On failure
                // the empty catch leaves the previous map in place, unlike the other maps, which
                // are reset to empty.
                farmasiMapState.value = farmasiList.associateBy { it.kodeBarang }
            } catch (_: Exception) {}
        }
    } catch (e: Exception) {
        println("Error loading Barang list: ${e.message}")
    }
}
