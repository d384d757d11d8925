/*
 * Keeps two search strings: searchInput follows each keystroke, while searchTerm, which drives
 * loading, is set from it after 300 ms without typing, or at once by Enter, the IME search action
 * or the clear button. Each change of searchTerm or currentPage relaunches loadPagedData, which
 * fetches the whole customer list, filters it in memory and keeps one page of 20 in customerList
 * along with the total and page counts. selectedIndex points into that page; arrow keys move it,
 * and Enter, the search action or a click hand the chosen customer to onItemSelect. Prev and Next
 * change currentPage, and Escape, Back or the header close button call onClose.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.FlowPreview
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.CustomerModel

/**
 * Customer picker in the manner of CariSupplier: debounced search on kode, nama, telepon and
 * barcode (a scanned member card), keyboard navigation and pages of 20.
 */
@OptIn(FlowPreview::class)
@Composable
fun CariCustomer(onClose: () -> Unit = {}, onItemSelect: (customer: CustomerModel) -> Unit) {
    val repository = LocalRepositorySwitcher.current.customerRepository
    val requester = remember { FocusRequester() }
    // A TextFieldValue rather than a String, so the focus handler can select the whole text.
    var searchInput by remember { mutableStateOf(TextFieldValue("")) }
    // The committed term; only this, not searchInput, triggers a reload.
    var searchTerm by remember { mutableStateOf("") }
    var customerList by remember { mutableStateOf<List<CustomerModel>>(emptyList()) }
    // Starts false; the load effect sets it true as soon as it first runs.
    var isRefreshing by remember { mutableStateOf(false) }
    var currentPage by remember { mutableIntStateOf(1) }
    val pageSize = 20
    var totalCount by remember { mutableIntStateOf(0) }
    var totalPages by remember { mutableIntStateOf(1) }
    // -1 means nothing is highlighted; any other value indexes customerList, which holds the
    // current page only.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()

    // Reads searchTerm and currentPage at call time; every call fetches all customers again and
    // does the filtering and paging in memory.
    val loadPagedData: suspend () -> Unit = {
        isRefreshing = true
        try {
            val all = withContext(Dispatchers.IO) { repository.getCustomerList() }
            val term = searchTerm.trim()
            // Matches the trimmed term in any letter case against kode, nama, telepon and barcode,
            // treating null fields as empty text.
            val filtered = if (term.isBlank()) all else all.filter {
                it.kode.contains(term, ignoreCase = true) ||
                    (it.nama ?: "").contains(term, ignoreCase = true) ||
                    (it.telepon ?: "").contains(term, ignoreCase = true) ||
                    (it.barcode ?: "").contains(term, ignoreCase = true)
            }
            totalCount = filtered.size
            // Ceiling division with at least one page, so "Page 1 of 1" shows when empty
            totalPages = if (totalCount == 0) 1 else (totalCount - 1) / pageSize + 1
            // Clamps the page when the result set shrinks; changing currentPage here relaunches
            // the effect keyed on it, so the page is loaded again.
            if (currentPage > totalPages) currentPage = totalPages
            // Page 2 drops the first 20 matches and keeps the next 20, i.e. matches 21 to 40; the
            // last page may hold fewer.
            customerList = filtered.drop((currentPage - 1) * pageSize).take(pageSize)
            // Only a search preselects the first row, so Enter can pick it directly
            selectedIndex = if (term.isNotEmpty() && customerList.isNotEmpty()) 0 else -1
        } catch (e: Exception) {
            // On failure the list, counts and highlight keep their previous values; only the
            // spinner is cleared.
            println("Error loading customer: ${e.message}")
        } finally {
            isRefreshing = false
        }
    }

    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
    // Typing updates searchInput at once; searchTerm follows after 300 ms of quiet
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the text differs from its last value, so the select-all on
        // focus, which changes only the selection, does not restart the debounce.
        snapshotFlow { searchInput.text }
            .debounce(300)
            .collectLatest {
                // Writing a value equal to the current one is no state change, so when Enter has
                // already committed the same text on page 1, no second load follows.
                searchTerm = it
                currentPage = 1
            }
    }
    // Keyed on both values, so a new term or page relaunches the load and cancels one still
    // running.
    LaunchedEffect(currentPage, searchTerm) {
        loadPagedData()
    }
    LaunchedEffect(selectedIndex) {
        // Skipped for -1; any other row of the current page is scrolled into view.
        if (selectedIndex >= 0 && customerList.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        LocalHeaderSection(
            title = "Cari Customer",
            subtitle = "Pilih Customer untuk transaksi",
            onClose = onClose,
        )
        // Emptying the field drops the highlight at once, before the debounced term catches up.
        OutlinedTextField(
            value = searchInput,
            onValueChange = {
                searchInput = it
                if (it.text.isEmpty()) selectedIndex = -1
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onFocusChanged { focusState ->
                    if (focusState.isFocused) {
                        // Select all so the next keystroke replaces the previous search
                        searchInput = searchInput.copy(selection = TextRange(0, searchInput.text.length))
                    }
                }
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Navigation stays within the current page; Down on its last row does not turn
                    // the page.
                    when (keyEvent.key) {
                        Key.DirectionDown -> {
                            if (customerList.isNotEmpty()) {
                                // From -1 the first Down highlights row 0; on a full page it stops
                                // at 19.
                                selectedIndex = min(selectedIndex + 1, customerList.size - 1)
                                true
                            } else false
                        }
                        Key.DirectionUp -> {
                            if (customerList.isNotEmpty()) {
                                selectedIndex = max(selectedIndex - 1, 0)
                                true
                            } else false
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            when {
                                // A highlighted row is picked even when the typed text has changed
                                // and has not been committed yet.
                                selectedIndex in customerList.indices -> onItemSelect(customerList[selectedIndex])
                                // Results already match the text: the first Enter highlights row 0
                                customerList.isNotEmpty() && searchInput.text == searchTerm -> selectedIndex = 0
                                // Otherwise apply the typed text at once, skipping the debounce
                                else -> {
                                    // Committing returns to page 1; the load then preselects row 0
                                    // if anything matches, so a second Enter picks it.
                                    searchTerm = searchInput.text
                                    currentPage = 1
                                }
                            }
                            // Consumed in every case, so Enter never reaches the text field.
                            true
                        }
                        Key.Escape, Key.Back -> {
                            onClose()
                            true
                        }
                        else -> false
                    }
                },
            label = { Text("Cari Customer") },
            placeholder = { Text("Ketik kode, nama, telepon atau scan kartu") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchInput.text.isNotEmpty()) {
                    // Clears both strings together, so the full list reloads at once instead of
                    // after the debounce; the debounced empty text that follows changes nothing.
                    IconButton(onClick = {
                        searchInput = TextFieldValue("")
                        searchTerm = ""
                        currentPage = 1
                        selectedIndex = -1
                    }) {
                        Icon(Icons.Default.Clear, contentDescription = "Hapus pencarian")
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = {
                    when {
                        // Unlike Enter, the search action commits changed text first, so a
                        // highlight from the old results is not picked while new text is pending.
                        searchInput.text != searchTerm -> {
                            searchTerm = searchInput.text
                            currentPage = 1
                        }
                        // With results in place and nothing highlighted, the first action only
                        // highlights row 0.
                        customerList.isNotEmpty() && selectedIndex == -1 -> selectedIndex = 0
                        // Picks only when the typed text equals the committed term and a row is
                        // highlighted.
                        selectedIndex in customerList.indices -> onItemSelect(customerList[selectedIndex])
                    }
                }
            ),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
            )
        )

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // Takes the height left in the column, so the list and the pager fill the space below the
        // search field.
        Box(modifier = Modifier.weight(1f)) {
            // The spinner replaces the list during every load, including page turns.
            if (isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else if (customerList.isEmpty()) {
                // Chooses the message from the committed term, so text still inside the debounce
                // window does not change it.
                Text(
                    text = if (searchTerm.isBlank()) "Belum ada data customer" else "Customer tidak ditemukan",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.outline
                )
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    // The list takes the height left above the pager row, which stays at the
                    // bottom.
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp)
                    ) {
                        itemsIndexed(customerList) { index, customer ->
                            Column(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (index == selectedIndex) MaterialTheme.colorScheme.primaryContainer
                                        else Color.Transparent
                                    )
                                    .clickable { onItemSelect(customer) }
                                    .padding(CommonUiDimens.spacingSm)
                            ) {
                                // Falls back to kode when nama is null.
                                Text(customer.nama ?: customer.kode, fontWeight = FontWeight.Bold)
                                // Shows kode, then a non-blank telepon after a bullet; a blank or
                                // null telepon leaves only the kode.
                                Text(
                                    listOfNotNull(customer.kode, customer.telepon?.takeIf { it.isNotBlank() })
                                        .joinToString(" • "),
                                    style = MaterialTheme.typography.labelSmall,
                                    color = MaterialTheme.colorScheme.outline
                                )
                            }
                        }
                    }
                    // Shown only when the page has rows, so an empty result hides Prev and Next.
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(top = CommonUiDimens.spacingXs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The check in onClick repeats the enabled condition.
                        CustomOutlinedButton(
                            text = "Prev",
                            onClick = { if (currentPage > 1) currentPage -= 1 },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage > 1
                        )
                        // With 45 matches on page 2 this reads "Page 2 of 3 (45)".
                        Text(
                            text = "Page $currentPage of $totalPages ($totalCount)",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )
                        // Disabled on the last page; with a single page both buttons are disabled.
                        CustomOutlinedButton(
                            text = "Next",
                            onClick = { if (currentPage < totalPages) currentPage += 1 },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage < totalPages
                        )
                    }
                }
            }
        }
    }
}
