/*
 * A searchable, paged supplier picker. Text typed in the field passes through a 300 ms debounced
 * flow that commits it as the search term and resets to page one. Any change of page or term
 * relaunches a loader, which asks the repository for a total count and for one page of 20
 * suppliers. Arrow keys move a highlighted row over the loaded page, and Enter or the keyboard
 * search action confirms it through the caller's callback. A plus button opens a sheet for adding
 * a supplier, and the current page reloads when that sheet is closed.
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
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.SupplierModel

/**
 * Shows a header, the search field, the result list and a pagination row. onItemClick receives the
 * chosen supplier from a row click, from Enter, from the search action or from the add sheet's
 * onSelect. onClose fires on Escape, on Back or from the header's close action.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CariSupplier(onClose:()->Unit = {},onItemClick:(supplierModel:SupplierModel)->Unit){
    // This scope is tied to the composable. It is used for the reload after the add sheet closes,
    // because that callback is not a suspend context.
    val scope = rememberCoroutineScope()
    // The repository is read from a composition local, so data comes from whichever supplier
    // repository the switcher currently provides.
    val repository = LocalRepositorySwitcher.current.supplierRepository
    val requester = remember { FocusRequester() }
    var showAddSupplierDialog by remember{mutableStateOf(false)}
    // searchInput holds the raw field value (text plus selection) and changes on every keystroke.
    // searchTerm is the committed query that the loader reads. The two differ while the debounce
    // is pending or until Enter commits the text.
    var searchInput by remember { mutableStateOf(TextFieldValue("")) }
    var searchTerm by remember { mutableStateOf("") }
    var supplierList by remember { mutableStateOf<List<SupplierModel>>(emptyList()) }
    var isRefreshing by remember {mutableStateOf(false)}
    // Pages are 1-based: page 1 maps to offset 0.
    var currentPage by remember { mutableIntStateOf(1) }
    val pageSize = 20
    // totalCount and totalPages are refreshed on every load and drive the "Page x of y" label and
    // the Prev and Next limits.
    var totalCount by remember {mutableIntStateOf(0)}
    var totalPages by remember {mutableIntStateOf(1)}
    // -1 means no row is highlighted. Any other value is an index into supplierList, which holds
    // only the current page.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // The loader reads currentPage and searchTerm when it runs rather than taking them as
    // arguments. The keyed effect and the post-add reload therefore both load whatever page and
    // term are current at that moment.
    val loadPagedData: suspend () -> Unit = {
        isRefreshing = true
        try {
            // For example, page 3 gives (3 - 1) * 20 = 40, so rows 41 to 60 are requested.
            val offset = (currentPage - 1) * pageSize

            // A blank term (empty or only whitespace) lists every supplier, and the total is the
            // size of the full list fetched here.
            if (searchTerm.isBlank()) {
                val allList = repository.getSupplierList()
                totalCount = allList.size
                // This is ceiling division: 41 suppliers give (41 - 1) / 20 + 1 = 3 pages, and 40
                // give 2. Zero suppliers still report one page, so the label reads "Page 1 of 1".
                totalPages = if (totalCount == 0) {
                    1
                } else {
                    (totalCount - 1) / pageSize + 1
                }
                // This pulls the page back when the total has shrunk below it. Changing
                // currentPage also retriggers the effect keyed on it, which runs the loader again
                // with the clamped page.
                if (currentPage > totalPages) {
                    currentPage = totalPages
                }
                val pagedResult = repository.getSupplierPaged(pageSize.toLong(), offset)
                supplierList = pagedResult
            } else {
                // With a term, both the count and the page go through the filtered repository
                // calls. The count comes back as a number and is narrowed with toInt.
                val filteredCount = repository.getFilteredCount(searchTerm)
                totalCount = filteredCount.toInt()
                totalPages = if (totalCount == 0) {
                    1
                } else {
                    (totalCount - 1) / pageSize + 1
                }
                if (currentPage > totalPages) {
                    currentPage = totalPages
                }
                val pagedResult = repository.getFilteredSupplierPaged(searchTerm, pageSize.toLong(), offset)
                supplierList = pagedResult
            }
            // After a non-empty search, the first row is highlighted so Enter can pick it at once.
            // With no term, or no results, nothing is highlighted.
            selectedIndex = if (searchTerm.isNotEmpty() && supplierList.isNotEmpty()) 0 else -1
        } catch (e: Exception) {
            // A failure is only printed, and the previously loaded list and counts stay on screen.
            println("Error loading supplier: ${e.message}")
        } finally {
            // The spinner is cleared whether the load succeeds or throws.
            isRefreshing = false
        }
    }
    LaunchedEffect(Unit) {
        // Focuses the search field once, on first composition, so the user can type immediately.
        requester.requestFocus()
    }
    // Setup debounce search input
    LaunchedEffect(Unit) {
        // snapshotFlow emits only when the text actually changes, so selection-only edits produce
        // nothing. The 300 ms debounce means quickly typing "abc" commits only "abc".
        snapshotFlow { searchInput.text }
            .debounce(300)
            .collectLatest {
                // Setting these keys starts the load effect below. If both values are unchanged,
                // no reload happens.
                searchTerm = it
                currentPage = 1
            }
    }

    // Load data whenever page/search changes
    LaunchedEffect(currentPage, searchTerm) {

        // The effect is keyed on both page and term, so a new key cancels a load still in progress
        // and starts a fresh one.
        loadPagedData()
    }

    // Scroll to selected item
    LaunchedEffect(selectedIndex) {
        // Scrolls only when a row is highlighted; the emptiness check covers a page with no rows.
        if (selectedIndex >= 0 && supplierList.isNotEmpty()) {
            listState.animateScrollToItem(selectedIndex)
        }
    }

    Column(modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top,horizontalAlignment = Alignment.Start){
       LocalHeaderSection(
           title = "Cari Supplier",
           subtitle = "Pilih Supplier untuk transaksi",
           onClose = onClose,
       )
        // Search row. The field fills the width, and its trailing icons hold the add and clear
        // buttons.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            OutlinedTextField(
                value = searchInput,
                onValueChange = {
                    searchInput = it
                    currentPage = 1
                    if (it.text.isEmpty()) selectedIndex = -1
                },
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(requester)
                    .onFocusChanged { focusState ->
                        if (focusState.isFocused) {
                            // On gaining focus the whole text is selected, so the next keystroke
                            // replaces the old query.
                            searchInput = searchInput.copy(
                                selection = TextRange(0, searchInput.text.length)
                            )
                        }
                    }
                    .onPreviewKeyEvent { keyEvent ->
                        if (keyEvent.type == KeyEventType.KeyDown) {
                            // Handled keys return true to consume the event before the text field
                            // sees it. Every other key returns false and reaches the field as
                            // normal input.
                            when (keyEvent.key) {
                                Key.DirectionDown -> {
                                    if (supplierList.isNotEmpty()) {
                                        // Down from -1 lands on row 0, and at the last row it
                                        // stays put: with 5 rows, index 4 stays 4.
                                        selectedIndex = min(selectedIndex + 1, supplierList.size - 1)
                                        true
                                    } else false
                                }
                                Key.DirectionUp -> {
                                    if (supplierList.isNotEmpty()) {
                                        // Up stops at 0, so once a row is highlighted the arrow
                                        // keys cannot clear the highlight.
                                        selectedIndex = max(selectedIndex - 1, 0)
                                        true
                                    } else false
                                }
                                Key.Enter, Key.NumPadEnter -> {
                                    when {
                                        // First case: a valid highlight confirms that supplier.
                                        selectedIndex >= 0 && selectedIndex < supplierList.size -> {
                                            onItemClick(supplierList[selectedIndex])
                                            true
                                        }
                                        // Second case: the results already match the typed text
                                        // but nothing is highlighted, so the first row is
                                        // highlighted rather than picked.
                                        supplierList.isNotEmpty() && searchInput.text == searchTerm -> {
                                            selectedIndex = 0
                                            true
                                        }
                                        else -> {
                                            // Otherwise Enter commits the text without waiting for
                                            // the debounce, which starts a load of page 1.
                                            searchTerm = searchInput.text
                                            currentPage = 1
                                            true
                                        }
                                    }
                                }
                                // Escape and Back both close the picker and are consumed.
                                Key.Escape, Key.Back -> {
                                    onClose()
                                    true
                                }
                                else -> false
                            }
                        } else false
                    },
                label = { Text("Cari Supplier") },
                placeholder = { Text("Ketik nama supplier") },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                trailingIcon = {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Opens the add-supplier sheet rendered at the end of this composable.
                        IconButton(onClick = { showAddSupplierDialog = true }) {
                            Icon(Icons.Default.Add, contentDescription = null)
                        }
                        // The clear button appears only while there is text. It resets input,
                        // term, page and highlight together, so the loader reruns with an empty
                        // term.
                        if (searchInput.text.isNotEmpty()) {
                            IconButton(onClick = {
                                searchInput = TextFieldValue("")
                                searchTerm = ""
                                currentPage = 1
                                selectedIndex = -1
                            }) {
                                Icon(Icons.Default.Clear, contentDescription = null)
                            }
                        }
                    }
                },
                singleLine = false,
                maxLines = 1,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        when {
                            // The keyboard search action walks the same steps as Enter in a
                            // different order: commit pending text, then highlight the first row,
                            // then pick the highlighted row. Each press performs only the first
                            // step that applies.
                            searchInput.text != searchTerm -> {
                                searchTerm = searchInput.text
                                currentPage = 1
                            }
                            supplierList.isNotEmpty() && selectedIndex == -1 -> selectedIndex = 0
                            // The indices check skips a highlight that no longer fits the current
                            // list.
                            selectedIndex in supplierList.indices -> {
                                onItemClick(supplierList[selectedIndex])
                            }
                        }
                    }
                ),
                shape = RoundedCornerShape(CommonUiDimens.cornerSm),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedBorderColor = MaterialTheme.colorScheme.primary,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
                )
            )

        }

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // The box takes the remaining height. While a load runs, the spinner replaces both the
        // list and the pagination row.
        Box(modifier = Modifier.weight(1f)) {
            if (isRefreshing) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
            } else {
                Column(modifier = Modifier.fillMaxSize()) {
                    LazyColumn(
                        modifier = Modifier.weight(1f),
                        state = listState,
                        contentPadding = PaddingValues(bottom = 8.dp)
                    ) {
                        // Rows show kode, nama and telepon; clicking picks the supplier
                        // regardless of the keyboard highlight.
                        itemsIndexed(supplierList) { index, supplier ->
                            Text(
                                text = listOfNotNull(supplier.kode, supplier.nama, supplier.telepon?.takeIf { it.isNotBlank() }).joinToString(" - "),
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .background(
                                        if (index == selectedIndex) MaterialTheme.colorScheme.primaryContainer
                                        else Color.Transparent
                                    )
                                    .clickable { onItemClick(supplier) }
                                    .padding(CommonUiDimens.spacingSm)
                            )
                        }
                    }

                    // Pagination controls
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .padding(top = CommonUiDimens.spacingXs),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Prev and Next only change currentPage, and the keyed effect performs the
                        // reload. The bounds are checked both in onClick and in enabled.
                        CustomOutlinedButton(
                            text ="Prev",
                            onClick = { if (currentPage > 1) currentPage -= 1 },
                            modifier = Modifier.width(100.dp),
                            enabled = currentPage > 1
                        )

                        // totalPages is at least 1, so this label never shows "of 0".
                        Text(
                            text = "Page $currentPage of $totalPages",
                            color = MaterialTheme.colorScheme.outline,
                            style = MaterialTheme.typography.labelMedium
                        )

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
   // The sheet is composed only while the flag is set. Its width handling depends on the app's
   // current wide-screen state.
   if(showAddSupplierDialog){
       CommonResponsiveSheet(visible = true,
           onDismiss = {showAddSupplierDialog = false}, sheetState = sheetState,
           isWideScreen = AppState.isWideScreenState().value,
           widthFraction = 0.6f,
           content = {
           // Clicks on the sheet surface are consumed so they don't reach the scrim
           Surface(
               modifier = Modifier.padding(16.dp).clickable { },
               shape = RoundedCornerShape(16.dp),
               color = MaterialTheme.colorScheme.surface,
               tonalElevation = 4.dp
           ) {
               // Closing the form through onBack hides the sheet and reloads the current page, so
               // a newly added supplier shows up in the count and the list. onSelect hands the
               // picked item straight to the caller and hides the sheet.
               SupplierScreen(
                onBack = {
                    showAddSupplierDialog = false
                    scope.launch { loadPagedData() }
                },
                   isEdit = false,
                   onSelect = {item->
                       onItemClick(item)
                       showAddSupplierDialog = false
                   }
               )

           }
       })
   }
}
