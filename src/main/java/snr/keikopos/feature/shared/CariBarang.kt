/*
 * Provides a product search screen that pages through results, supports keyboard navigation and
 * category chips, and can optionally collect several products before confirming them together.
 * Typed text goes into searchInput, and a 300 ms debounce copies it into searchTerm. Whenever the
 * page, the term or the category changes, a LaunchedEffect runs loadPage. That call hands every
 * state holder to loadPagedData, which can then fill the list, the stock maps and the page counts.
 * selectedIndex is shared by the search field, the list's key handler and each row, and it goes
 * back to -1 whenever the term changes. Changing the term always resets the page to 1.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.StockPerLokasi

/**
 * Composable entry point. showHPP and currentLokasi are only forwarded to each row, and the two
 * type filters are only forwarded to loadPagedData. initialSearch seeds the visible text, while
 * searchTerm starts at "". The first load therefore runs unfiltered, and if initialSearch is
 * "kopi", a second load for "kopi" follows after the 300 ms debounce. onMultiSelect may be null,
 * in which case confirming a multi-selection just clears it and closes.
 */
@Composable
fun CariBarang(
    showHPP: Boolean = false, //tampilkan hpp
    currentLokasi: String = "", //lokasi kasir
    tipeProdukFilter: List<String>? = null,       // Filter tipe produk
    excludeTipeProduk: List<String> = emptyList(), // Tipe produk yang dikecualikan
    initialSearch: String = "",
    onClose: () -> Unit = {},
    onItemClick: (v_BarangModel) -> Unit,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null // callback multi-select
) {


    // The repository comes from a composition local, so whichever repository the surrounding
    // provider supplies is the one searched.
    val repositorySwitcher = LocalRepositorySwitcher.current
    // Repository instances
    val barangRepo: BarangRepository = repositorySwitcher.barangRepository

    // Two requesters are used so focus can move between the search field and the result list,
    // which have separate key handlers.
    val focusRequester = remember { FocusRequester() }
    val listFocusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // The raw field value, including cursor and selection, is kept apart from the committed
    // searchTerm so that each keystroke does not trigger a load.
    var searchInput by remember { mutableStateOf(TextFieldValue(initialSearch)) }
    val searchTermState = remember { mutableStateOf("") }
    var searchTerm by searchTermState
    // Most data is held as MutableState objects rather than delegated values so the holders
    // themselves can be passed to loadPagedData and the row composable, which can then read and
    // write them.
    val barangListState = remember { mutableStateOf(listOf<v_BarangModel>()) }
    var barangList by barangListState
    // Per-product lookup maps keyed by a String, read by each row. They are filled through
    // loadPagedData.
    val stockMap = remember { mutableStateOf(mapOf<String, List<StockPerLokasi>>()) }
    val varianStockMap = remember { mutableStateOf(mapOf<String, List<Pair<String, Double>>>()) }
    val batchStockMap = remember {
        mutableStateOf(mapOf<String, List<Triple<String, String, Double>>>())
    }
    val unitStockMap = remember { mutableStateOf<Map<String, Pair<Int, Double>>>(emptyMap()) }
    val hargaCustomerMap = remember {
        mutableStateOf<Map<String, List<Pair<String, Double>>>>(emptyMap())
    }
    val isRefreshingState = remember { mutableStateOf(false) }
    var isRefreshing by isRefreshingState

    // Pagination states
    val currentPageState = remember { mutableIntStateOf(1) }
    var currentPage by currentPageState
    // Page size is fixed at 20, so "Menampilkan" shows at most 20 items per page.
    val pageSize = 20
    val totalCountState = remember { mutableIntStateOf(0) }
    var totalCount by totalCountState
    val totalPagesState = remember { mutableIntStateOf(1) }
    var totalPages by totalPagesState

    val listState = rememberLazyListState()
    // -1 means no row is highlighted. Every change to the search term resets the index to -1 so a
    // stale index never points into a new list.
    val selectedIndexState = remember { mutableIntStateOf(-1) }
    var selectedIndex by selectedIndexState
    // Multi-select picks are keyed by a String and paired with a Double. A snapshot map is used so
    // the summary bar and confirm button recompose as entries change.
    val selectedItems = remember { mutableStateMapOf<String, Pair<v_BarangModel, Double>>() }
    // filter kategori tipe produk, default "Semua"
    val selectedCategoryState = remember { mutableStateOf("Semua") }
    var selectedCategory by selectedCategoryState
    // List untuk nyimpan kategori tipe produk
    val allTipeProduk = remember { mutableListOf("Semua") }


    // Auto focus
    LaunchedEffect(Unit) {
        // Focus is requested automatically only when AppState reports a hardware keyboard.
        if (AppState.isHardwareKeyboardAvailable()) {
            focusRequester.requestFocus()
        }
    }

    // Debounce search: update searchTerm 300ms setelah user berhenti ngetik
    LaunchedEffect(searchInput.text) {
        // A LaunchedEffect keyed on the text is cancelled and restarted on every keystroke, so
        // only a pause of 300 ms commits. Typing "a" then "ab" quickly cancels the "a" run, and
        // "ab" is committed once.
        delay(300.milliseconds)
        val newTerm = searchInput.text
        // This check skips a redundant reset when the term was already committed by the clear
        // button, by emptying the field, or by the Search action.
        if (newTerm != searchTerm) {
            searchTerm = newTerm
            currentPage = 1
            selectedIndex = -1
        }
    }

    // Load data per halaman
    val loadPage: suspend () -> Unit = remember(barangRepo, allTipeProduk, tipeProdukFilter, excludeTipeProduk) {
        {
            loadPagedData(
                pageSize, barangRepo, tipeProdukFilter, isRefreshingState,
                currentPageState, stockMap, varianStockMap, batchStockMap,
                unitStockMap, hargaCustomerMap, allTipeProduk, searchTermState,
                excludeTipeProduk, selectedCategoryState, totalCountState,
                totalPagesState, barangListState, selectedIndexState
            )
        }
    }
    // Initial + setiap page/search/kategori berubah
    LaunchedEffect(currentPage, searchTerm, selectedCategory) {
        loadPage()
    }

    // Scrolling is skipped for -1 and for an empty list, because animateScrollToItem needs a real
    // row.
    LaunchedEffect(selectedIndex) {
        if (selectedIndex >= 0 && barangList.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // The drag total is kept across callbacks of one gesture and zeroed at each drag
                // start.
                var totalDrag = 0f
                detectHorizontalDragGestures(
                    onDragStart = {
                        totalDrag = 0f
                    },
                    onDragEnd = {
                        if (totalDrag < -100) { // geser kiri > 100px
                            onClose()
                        }
                    },
                    onHorizontalDrag = { _, dragAmount ->
                        totalDrag += dragAmount
                    }
                )
            }
            .padding(CommonUiDimens.spacingSm)
    ) {
        // --- Header ---
        LocalHeaderSection(
            title = if (multiSelect) "Pilih Barang (Multi)" else "Cari Barang",
            subtitle = "Pencarian Barang dan Stok",
            onClose = onClose,
        )

        // --- Search bar ---
        OutlinedTextField(
            value = searchInput,
            onValueChange = { newValue ->

                searchInput = newValue

                // Reset pencarian saat input dikosongkan
                if (newValue.text.isEmpty()) {
                    // Emptying the field resets the search at once instead of waiting for the
                    // debounce.
                    searchTerm = ""
                    currentPage = 1
                    selectedIndex = -1
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // Pilih semua teks saat fokus diterima
                        searchInput = searchInput.copy(
                            selection = TextRange(0, searchInput.text.length)
                        )
                    }
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown) {


                        // Returning true consumes the key. Returning false lets the text field
                        // handle it normally, for example arrow keys when the list is empty.
                        when (keyEvent.key) {
                            Key.DirectionDown -> {
                                if (barangList.isNotEmpty()) {
                                    // Clamped to the last row: from -1 this goes to 0, and with 5
                                    // rows it stays at 4.
                                    selectedIndex = minOf(selectedIndex + 1, barangList.size - 1)
                                    true
                                } else false
                            }

                            Key.DirectionUp -> {
                                if (barangList.isNotEmpty()) {
                                    // Clamped at 0, so pressing Up with nothing selected also
                                    // selects the first row.
                                    selectedIndex = maxOf(selectedIndex - 1, 0)
                                    true
                                } else false
                            }

                            // With a valid index, Enter opens that row, and unlike onSearch it
                            // does so in multi-select mode too. Otherwise the first press selects
                            // row 0 and calls scrollToFirst with the list's requester.
                            Key.Enter, Key.NumPadEnter -> {
                                when {
                                    // Jika ada item yang dipilih (selectedIndex >= 0)
                                    selectedIndex >= 0 && selectedIndex < barangList.size -> {
                                        onItemClick(barangList[selectedIndex])
                                        true
                                    }
                                    // Jika list tidak kosong tapi belum ada item yang dipilih
                                    barangList.isNotEmpty() -> {
                                        selectedIndex = 0
                                        scope.launch {
                                            scrollToFirst(listState, listFocusRequester)
                                        }
                                        true
                                    }
                                    else -> true
                                }
                            }

                            // Escape and Back close the screen from the search field.
                            Key.Escape, Key.Back -> {
                                onClose()
                                true
                            }
                            else -> {
                                false
                            }
                        }
                    }
                    else false
                },
            label = {
            },
            placeholder = {
            },
            leadingIcon = {
            },
            trailingIcon = {
                if (searchInput.text.isNotEmpty()) {
                    // The clear button resets text, term, page and selection together, bypassing
                    // the debounce.
                    IconButton(onClick = {
                        searchInput = TextFieldValue("")
                        searchTerm = ""
                        currentPage = 1
                        selectedIndex = -1
                    }) {
                    }
                }
            },
            maxLines = 1,
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            keyboardOptions = KeyboardOptions(
                imeAction = ImeAction.Search // tombol di keyboard = "Search"
            ),
            keyboardActions = KeyboardActions(
                onSearch = {
                    if (searchInput.text != searchTerm) {
                        searchTerm = searchInput.text
                        currentPage = 1
                    } else if (barangList.isNotEmpty() && selectedIndex == -1) {
                        selectedIndex = 0
                    } else if (!multiSelect && selectedIndex >= 0 && selectedIndex < barangList.size) {
                        onItemClick(barangList[selectedIndex])
                    }
                }
            ),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f)
            )
        )

        Spacer(Modifier.height(CommonUiDimens.spacingSm))

        // Filter kategori, tampil jika ada kategori selain "Semua"
        if (allTipeProduk.size > 1) { // > 1 karena index 0 isinya "Semua"
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Each chip gets the shared category and page holders, so choosing a category can
                // also reset paging.
                items(allTipeProduk.size) { index ->
                    CategoryChipItem(allTipeProduk, selectedCategoryState, currentPageState).Item(this, index)
                }
            }
            Spacer(Modifier.height(CommonUiDimens.spacingSm))
        }

        // Info barang dipilih (multi-select)
        if (multiSelect && selectedItems.isNotEmpty()) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = .3f)
            ) {
                Row(
                    modifier = Modifier
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "${selectedItems.size} barang dipilih",
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Bold,
                        fontSize = 13.sp
                    )
                    // Clearing empties the snapshot map, which hides this bar and the confirm
                    // button.
                    TextButton(onClick = { selectedItems.clear() }) {
                    }
                }
            }
            Spacer(Modifier.height(6.dp))
        }


        // --- Info jumlah hasil ---
        if (!isRefreshing) {
            Text(
                text = "Menampilkan ${barangList.size} dari $totalCount barang",
                modifier = Modifier.padding(horizontal = 4.dp, vertical = 2.dp),
                color = MaterialTheme.colorScheme.outline,
                style = MaterialTheme.typography.labelSmall
            )
        }

        // --- Konten utama ---
        Box {

            // While loading, the spinner replaces both the list and the pagination row, so page
            // buttons cannot be pressed mid-load.
            if (isRefreshing) {
                CircularProgressIndicator(Modifier.align(Alignment.Center))
            } else {
                Column(Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(listFocusRequester)
                            .onPreviewKeyEvent { event ->
                                if (event.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                                when (event.key) {
                                    Key.DirectionDown -> {
                                        // The index stops at the last row without wrapping. The
                                        // key is still consumed so focus stays in the list.
                                        if (selectedIndex < barangList.size - 1) {
                                            selectedIndex++
                                            scope.launch {
                                                listState.scrollDownToItem(selectedIndex)
                                            }
                                        }
                                        true
                                    }

                                    Key.DirectionUp -> {
                                        // The index stops at 0. An index of -1 stays -1 here,
                                        // because only values above 0 are decremented.
                                        if (selectedIndex > 0) {
                                            selectedIndex--
                                            scope.launch {
                                                listState.scrollUpToItem(selectedIndex)
                                            }
                                        }
                                        true
                                    }

                                    Key.Enter, Key.NumPadEnter -> {
                                        // Enter opens the row only when the index is inside the
                                        // current list, so -1 does nothing.
                                        if (selectedIndex in barangList.indices) {
                                            onItemClick(barangList[selectedIndex])
                                        }
                                        true
                                    }

                                    else -> false
                                }
                            },
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {

                        // The row index is passed along with selectedIndexState so each row can
                        // compare itself with the highlighted index.
                        itemsIndexed(barangList) { index, item ->
                            BarangItemContent(
                                index, item, selectedItems, multiSelect, onItemClick, selectedIndexState,
                                unitStockMap, varianStockMap, showHPP, stockMap, currentLokasi,
                                batchStockMap, hargaCustomerMap
                            )
                        }
                    }

                    // --- Pagination controls ---
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = CommonUiDimens.spacingXs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Prev is disabled on page 1, and the click handler repeats the guard.
                        CustomOutlinedButton(
                            text = "Prev",
                            onClick = {
                                if (currentPage > 1) currentPage -= 1
                            },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage > 1
                        )

                        // totalPages starts at 1 and is written through totalPagesState by the
                        // loader.
                        Text(
                            "Page $currentPage of $totalPages",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )

                        // Next stops at totalPages, for example page 3 of 3 cannot advance.
                        CustomOutlinedButton(
                            text = "Next",
                            onClick = {
                                if (currentPage < totalPages) currentPage += 1
                            },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage < totalPages
                        )
                    }

                    // Tombol konfirmasi multi-select
                    if (multiSelect && selectedItems.isNotEmpty()) {
                        Spacer(Modifier.height(8.dp))
                        // toMap hands the callback a separate copy, so the clear that follows does
                        // not empty what the caller received. The screen then closes.
                        CustomButton(
                            text = "TAMBAH ${selectedItems.size} BARANG KE CART",
                            onClick = {
                                onMultiSelect?.invoke(selectedItems.toMap())
                                selectedItems.clear()
                                onClose()
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(48.dp),
                            contentDescription = "Tambah ${selectedItems.size} barang yang dipilih ke keranjang"
                        )
                    }
                }
            }


        }
    }
}
