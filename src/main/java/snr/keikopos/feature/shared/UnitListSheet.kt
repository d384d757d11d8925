/*
 * Shows a product's units in a responsive sheet, filtered by a search box, and lets the user pick
 * one unit or, in multi-select mode, several at once. searchText drives filteredList, and
 * selectedIndex is the keyboard highlight inside filteredList. selectedIds collects chosen unit
 * ids in multi mode and is passed to each UnitListItem. Arrow and Enter keys are caught on the
 * outer Column before they reach child views. The confirm button turns the chosen ids back into
 * entities, passes them to onMultiSelect and closes the sheet.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateSetOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput

/**
 * Sheet daftar unit untuk barang unit. Support:
 * - Single-select: pilih satu unit
 * - Multi-select: "Pilih Semua" / "Batal Pilih" → tombol tambah unit terpilih ke cart
 * - Search: barcode, nama, kode produksi, stok
 * - Keyboard nav: ↑↓ pilih, Enter pilih unit (single)
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UnitListSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    unitList: List<BarangUnitEntity>,
    onSelect: (BarangUnitEntity) -> Unit,
    onMultiSelect: ((List<BarangUnitEntity>) -> Unit)? = null,
    multiSelect: Boolean = false,
    barangNama: String = "",
    barangHarga: Double = 0.0
) {
    // Returning before any remember call means the search text, highlight and chosen ids leave
    // composition while hidden, so each reopening starts empty.
    if (!visible) return

    val isWideScreen by AppState.isWideScreenState()
    // Decides whether focus is requested on open and whether the arrow/Enter hint is shown.
    val isKeyboard = AppState.isHardwareKeyboardAvailable()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var searchText by remember { mutableStateOf("") }
    // Indexes filteredList, not unitList, so it must be reset whenever the filter changes.
    var selectedIndex by remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()

    // Multi-select state: track selected unit IDs
    val selectedIds = remember { mutableStateSetOf<String>() }

    // Recomputed only when unitList or searchText changes. Matching is a case-insensitive
    // substring test, and null fields never match. Stock is turned into a whole number before
    // matching, so query "12" matches a stock of 12. A blank query such as "  " returns the whole
    // list, but other queries are not trimmed, so "ab " needs the trailing space in the field.
    val filteredList = remember(unitList, searchText) {
        if (searchText.isBlank()) unitList
        else {
            val q = searchText.lowercase()
            unitList.filter {
                (it.barcode?.lowercase()?.contains(q) == true) ||
                (it.nama?.lowercase()?.contains(q) == true) ||
                (it.kodeProduksi?.lowercase()?.contains(q) == true) ||
                (it.stok.toLong().toString().contains(q))
            }
        }
    }

    // Runs once on entry, after the modifier chain has attached focusRequester. This lets key
    // events reach onPreviewKey without the user tapping the sheet first.
    LaunchedEffect(Unit) {
        if (filteredList.isNotEmpty()) selectedIndex = 0
        if (isKeyboard) focusRequester.requestFocus()
    }

    // Also fires on first composition with the empty query. It moves the highlight back to the top
    // so it never points past the end of a shorter list.
    LaunchedEffect(searchText) {
        selectedIndex = 0
        if (filteredList.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // Only KeyDown is handled, and key-up events return false so they pass on. Arrows and Enter
    // return true even when nothing changes, which keeps them from reaching the search field.
    val onPreviewKey: (KeyEvent) -> Boolean = { event ->
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionDown -> {
                    // Stops at the last row: with 3 results and the highlight at index 2, pressing
                    // Down changes nothing.
                    if (selectedIndex < filteredList.size - 1) {
                        selectedIndex++
                        scope.launch { listState.scrollDownToItem(selectedIndex) }
                    }; true
                }
                // Stops at index 0, and the list is scrolled so the newly highlighted row is
                // brought into view.
                Key.DirectionUp -> {
                    if (selectedIndex > 0) {
                        selectedIndex--
                        scope.launch { listState.scrollUpToItem(selectedIndex) }
                    }; true
                }
                // In multi mode Enter is still consumed but selects nothing. The indices check
                // guards against a highlight left over from a longer list before the reset effect
                // runs.
                Key.Enter, Key.NumPadEnter -> {
                    if (!multiSelect && filteredList.isNotEmpty()) {
                        if (selectedIndex in filteredList.indices) {
                            onSelect(filteredList[selectedIndex])
                        }
                    }
                    true
                }
                else -> false
            }
        } else false
    }

    // Passed true because hiding is already handled by the early return at the top.
    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.4f
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .onPreviewKeyEvent(onPreviewKey)
                .focusRequester(focusRequester),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = if (multiSelect) "Pilih Unit (Multi)" else "Pilih Unit",
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.titleMedium
            )

            if (barangNama.isNotBlank()) {
                Text(
                    text = barangNama,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The hint is only shown for single select, since Enter does nothing in multi mode.
            if (isKeyboard && !multiSelect) {
                Text(
                    "↑↓ pilih, Enter pilih unit",
                    color = MaterialTheme.colorScheme.outline,
                    style = MaterialTheme.typography.labelSmall
                )
            }

            CustomInput(
                value = searchText,
                onValueChange = { searchText = it },
                placeholder = "Cari (barcode / nama / kode produksi)",
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Cari unit berdasarkan barcode, nama, atau kode produksi"
            )

            // Tells a product that has no units apart from a search that found no match.
            if (filteredList.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxWidth().height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (unitList.isEmpty()) "Barang ini tidak memiliki unit"
                        else "Unit tidak ditemukan",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // Multi-select: select all toggle
                if (multiSelect) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // The count comes from selectedIds, which can still hold units hidden by
                        // the current search, so the first number may exceed the second.
                        Text(
                            "${selectedIds.size} / ${filteredList.size} dipilih",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp
                        )
                        // Compares counts only. With 5 results and 5 chosen ids the button clears
                        // every id, including any outside the filter. Otherwise it adds every
                        // visible id, and the set ignores ids already present.
                        TextButton(onClick = {
                            if (selectedIds.size == filteredList.size) {
                                selectedIds.clear()
                            } else {
                                filteredList.forEach { selectedIds.add(it.id) }
                            }
                        }) {
                            Text(
                                if (selectedIds.size == filteredList.size) "Batal Pilih" else "Pilih Semua",
                                fontSize = 12.sp
                            )
                        }
                    }
                }

                // Capped at 400dp so long lists scroll inside the sheet. listState is shared with
                // the key handler, which scrolls it on arrow presses.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    state = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Both the row's index and selectedIndex are passed so each row can compare
                    // them itself.
                    itemsIndexed(filteredList) { index, item ->
                        UnitListItem(
                            item = item,
                            index = index,
                            multiSelect = multiSelect,
                            selectedIds = selectedIds,
                            isKeyboard = isKeyboard,
                            onSelect = onSelect,
                            selectedIndex = selectedIndex,
                            barangHarga = barangHarga
                        )
                    }
                }

                // Multi-select confirm button
                if (multiSelect && selectedIds.isNotEmpty()) {
                    Spacer(Modifier.height(8.dp))
                    // Entities are rebuilt from unitList rather than filteredList, so chosen units
                    // hidden by the search are still included, in unitList order. The sheet is
                    // dismissed even when onMultiSelect is null.
                    CustomButton(
                        text = "TAMBAH ${selectedIds.size} UNIT KE CART",
                        onClick = {
                            val selected = unitList.filter { it.id in selectedIds }
                            onMultiSelect?.invoke(selected)
                            onDismiss()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        contentDescription = "Tambah ${selectedIds.size} unit yang dipilih ke cart"
                    )
                }
            }
        }
    }
}
