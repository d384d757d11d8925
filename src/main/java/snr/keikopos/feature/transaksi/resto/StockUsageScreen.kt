/*
 * Records how much of each stock item was used: it loads all stock from the database once, filters
 * it by a search text, lets each row take a usage amount, and saves those amounts on demand.
 * Per-item amounts live in one map keyed by stock id, which every row shares through its state
 * holder. The save button is enabled only while at least one amount parses as a positive number. A
 * save that returns a new list replaces the shown stock and empties the map.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.util.BackHandler

/**
 * Layar Penggunaan Stok
 * Mencatat penggunaan barang stok di dalam toko
 *
 * Fitur:
 * - Search barang stok
 * - List barang stok
 * - Input jumlah penggunaan per barang
 * - Simpan dengan operasi database
 */
@Composable
fun StockUsageScreen(onBack: () -> Unit) {
    // The system back action goes through the same onBack callback as the top bar's back button.
    BackHandler { onBack() }

    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // The DAO is remembered, so it is looked up once per composition rather than on every
    // recomposition.
    val stockDao = remember { DatabaseHelper.database.stockDao() }

    var listStock by remember { mutableStateOf<List<StockEntity>>(emptyList()) }
    var searchQuery by remember { mutableStateOf("") }
    // The holder itself is kept, not only the delegated value, so it can be handed to each row,
    // giving that row access to the same map this screen reads. Entries map a stock id to the
    // typed text, e.g. "stk1" to "2.5".
    val usageInputsState = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    var usageInputs by usageInputsState

    // Load data dari database saat launch
    LaunchedEffect(Unit) {
        try {
            // Keyed on Unit, this load runs once when the screen enters composition; if it throws,
            // the message is printed and the list stays empty.
            listStock = stockDao.selectAllStock()
        } catch (e: Exception) {
            println("Error loading stock: ${e.message}")
        }
    }

    // Filter list berdasarkan search query
    val filteredStocks = remember(searchQuery, listStock) {
        // A blank query such as "  " shows every item. Otherwise matching is case-insensitive
        // against name or code, with null fields treated as empty, so "kop" matches "Kopi Susu".
        if (searchQuery.isBlank()) {
            listStock
        } else {
            listStock.filter { stock ->
                (stock.nama ?: "").contains(searchQuery, ignoreCase = true) ||
                (stock.kode ?: "").contains(searchQuery, ignoreCase = true)
            }
        }
    }

    // On wide screens the content column is limited to 60% of the width.
    CommonGradientBackground(modifier = Modifier.fillMaxSize()) {
        // Content area (max 60% di layar lebar untuk readability)
        Column(
            modifier = Modifier
                .then(if (isWideScreen) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Header
            CommonTopAppBar(
                title = "Penggunaan Stok",
                subtitle = "Input stok yang dipakai hari ini",
                onBack = onBack,
                icon = { Icon(imageVector = Icons.Default.Edit, contentDescription = null) },
                actions = ComposableSingletonsStockUsageScreen.`lambda$-135076878`
            )

            // Search bar
            CustomInput(
                value = searchQuery,
                onValueChange = { searchQuery = it },
                placeholder = "Cari barang...",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CommonUiDimens.spacingMd)
            )

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

            // List barang
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = CommonUiDimens.spacingMd)
            ) {
                // A row with no entry in the map gets an empty amount. Entries are kept when the
                // search narrows the list, so an amount typed earlier is still counted by the
                // enable check and passed to the save.
                items(filteredStocks) { item ->
                    StockUsageInputContent(qtyUsed = usageInputs[item.id] ?: "", stock = item, usageInputs = usageInputsState)
                }
            }

            // Tombol simpan
            // Cek apakah ada input stok
            val hasInputs = usageInputs.values.any { it.isNotBlank() && (it.toDoubleOrNull() ?: 0.0) > 0.0 }

            // The button is enabled only if some entry parses to a number above zero: "3" enables
            // it, while "", "abc", "0" and "-1" do not.
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    scope.launch {
                        // Receives the map and list as they are at click time, not as they change
                        // while the save runs.
                        val saved = saveStockUsage(
                            stockDao = stockDao,
                            snackbarHostState = snackbarHostState,
                            usageInputs = usageInputs,
                            listStock = listStock
                        )
                        // A saved usage reloads the list and clears the inputs.
                        if (saved !== listStock) {
                            // The comparison is by identity, so a returned list that is the same
                            // object as listStock leaves both the shown list and the typed amounts
                            // unchanged.
                            listStock = saved
                            usageInputs = emptyMap()
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = CommonUiDimens.spacingMd),
                enabled = hasInputs
            )

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingMd))
        }

        // SnackbarHost untuk menampilkan messages
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            snackbar = ComposableSingletonsStockUsageScreen.`lambda$1924804196`
        )
    }
}
