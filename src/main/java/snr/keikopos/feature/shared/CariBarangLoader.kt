package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * Loads one page of CariBarang: filters by the caller's tipe produk lists, the chosen category
 * chip and the committed search term, then fills the stock, variant, batch, unit and customer
 * price maps for the items on that page only.
 */
internal suspend fun loadPagedData(
    pageSize: Int,
    barangRepo: BarangRepository,
    tipeProdukFilter: List<String>?,
    isRefreshingState: MutableState<Boolean>,
    currentPageState: MutableIntState,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    batchStockMap: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    allTipeProduk: MutableList<String>,
    searchTermState: MutableState<String>,
    excludeTipeProduk: List<String>,
    selectedCategoryState: MutableState<String>,
    totalCountState: MutableIntState,
    totalPagesState: MutableIntState,
    barangListState: MutableState<List<v_BarangModel>>,
    selectedIndexState: MutableIntState
) {
    isRefreshingState.value = true
    try {
        val all = withContext(Dispatchers.IO) { barangRepo.getVBarangList() }

        // Caller filters first: tipeProdukFilter null means every tipe
        val allowed = all.filter { b ->
            val tipe = b.tipeProduk ?: ""
            (tipeProdukFilter == null || tipe in tipeProdukFilter) && tipe !in excludeTipeProduk
        }

        // Category chips come from the allowed items; "Semua" always stays first
        val tipes = allowed.mapNotNull { it.tipeProduk?.takeIf { t -> t.isNotBlank() } }.distinct().sorted()
        allTipeProduk.clear()
        allTipeProduk.add("Semua")
        allTipeProduk.addAll(tipes)
        if (selectedCategoryState.value !in allTipeProduk) selectedCategoryState.value = "Semua"

        val category = selectedCategoryState.value
        val term = searchTermState.value.trim()
        val filtered = allowed.filter { b ->
            (category == "Semua" || b.tipeProduk == category) &&
                (term.isEmpty() ||
                    b.kode.contains(term, ignoreCase = true) ||
                    (b.nama ?: "").contains(term, ignoreCase = true) ||
                    (b.barcode ?: "").contains(term, ignoreCase = true) ||
                    (b.jenis ?: "").contains(term, ignoreCase = true))
        }

        // Ceiling division with at least one page
        val total = filtered.size
        val pages = if (total == 0) 1 else (total - 1) / pageSize + 1
        totalCountState.intValue = total
        totalPagesState.intValue = pages
        if (currentPageState.intValue > pages) currentPageState.intValue = pages
        if (currentPageState.intValue < 1) currentPageState.intValue = 1
        val offset = (currentPageState.intValue - 1) * pageSize
        val page = filtered.drop(offset).take(pageSize)

        loadPageMaps(page.map { it.kode }.toSet(), stockMap, varianStockMap, batchStockMap, unitStockMap, hargaCustomerMap)

        barangListState.value = page
        // A search preselects the first row so Enter picks it; browsing starts with none
        selectedIndexState.intValue = if (term.isNotEmpty() && page.isNotEmpty()) 0 else -1
    } catch (e: Exception) {
        println("Error loading barang: ${e.message}")
    } finally {
        isRefreshingState.value = false
    }
}

/** Fills the side maps for the given item codes; each map fails on its own and is then empty. */
private suspend fun loadPageMaps(
    kodes: Set<String>,
    stockMap: MutableState<Map<String, List<StockPerLokasi>>>,
    varianStockMap: MutableState<Map<String, List<Pair<String, Double>>>>,
    batchStockMap: MutableState<Map<String, List<Triple<String, String, Double>>>>,
    unitStockMap: MutableState<Map<String, Pair<Int, Double>>>,
    hargaCustomerMap: MutableState<Map<String, List<Pair<String, Double>>>>
) = withContext(Dispatchers.IO) {
    val db = DatabaseHelper.database

    stockMap.value = try {
        db.stockDao().selectAllStock()
            .filter { it.isDeleted == 0 && (it.kode ?: "") in kodes }
            .groupBy { it.kode ?: "" }
            .mapValues { (_, stocks) -> stocks.map { StockPerLokasi(lokasi = it.lokasi ?: "", stok = it.stok) } }
    } catch (_: Exception) {
        emptyMap()
    }

    varianStockMap.value = try {
        db.barangVarianDao().selectAll()
            .filter { it.isDeleted == 0 && it.kodeBarang in kodes }
            .groupBy { it.kodeBarang }
            .mapValues { (_, vs) ->
                vs.map { v ->
                    val nama = listOfNotNull(v.nilai1, v.nilai2).joinToString("/")
                    Pair(nama, v.stok)
                }
            }
    } catch (_: Exception) {
        emptyMap()
    }

    batchStockMap.value = try {
        db.batchStockDao().selectAll()
            .filter { it.isDeleted == 0 && it.stok > 0 && it.kodeBarang in kodes }
            .groupBy { it.kodeBarang }
            .mapValues { (_, bs) -> bs.map { b -> Triple(b.noBatch, b.lokasi, b.stok) } }
    } catch (_: Exception) {
        emptyMap()
    }

    unitStockMap.value = try {
        db.barangUnitDao().selectAllList()
            .filter { it.isDeleted == 0 && it.status == "TERSEDIA" && it.kodeBarang in kodes }
            .groupBy { it.kodeBarang }
            .mapValues { (_, us) -> Pair(us.size, us.sumOf { it.stok }) }
    } catch (_: Exception) {
        emptyMap()
    }

    hargaCustomerMap.value = try {
        // Prices are labelled by customer type name, in the types' sort order
        val types = db.customerTypeDao().selectAllActive()
        val namaById = types.associate { it.id to it.nama }
        val urutan = types.mapIndexed { i, t -> t.id to i }.toMap()
        kodes.associateWith { kode ->
            db.barangHargaCustomerDao().selectByBarang(kode)
                .sortedBy { urutan[it.customerTypeId] ?: Int.MAX_VALUE }
                .map { (namaById[it.customerTypeId] ?: it.customerTypeId) to it.harga }
        }.filterValues { it.isNotEmpty() }
    } catch (_: Exception) {
        emptyMap()
    }
}

/** Moves to the first row and gives the list the keyboard focus. */
internal suspend fun scrollToFirst(listState: LazyListState, listFocusRequester: FocusRequester) {
    listState.scrollToItem(0)
    listFocusRequester.requestFocus()
}

/** Scrolls only when the row at index is below the visible part of the list. */
internal suspend fun LazyListState.scrollDownToItem(index: Int) {
    val visible = layoutInfo.visibleItemsInfo
    val lastVisible = visible.lastOrNull()?.index ?: return animateScrollToItem(index)
    if (index >= lastVisible) {
        // Keep the chosen row as the last fully visible one
        animateScrollToItem((index - visible.size + 2).coerceAtLeast(0))
    }
}

/** Scrolls only when the row at index is above the visible part of the list. */
internal suspend fun LazyListState.scrollUpToItem(index: Int) {
    if (index <= firstVisibleItemIndex) {
        animateScrollToItem(index)
    }
}
