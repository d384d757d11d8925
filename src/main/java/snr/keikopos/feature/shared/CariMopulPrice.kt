/*
 * Shows a searchable, keyboard-driven list of prepaid price entries from the local repository,
 * narrowed by a free-text query, a tipe chip and an operator chip. Each typed character or chip
 * click calls loadData, which fetches the whole pricelist again, rebuilds the tipe and operator
 * options, applies the filters and moves the highlight back to the first row. The highlight lives
 * in selectedIndex and is moved by arrow keys caught on the search field, so the list itself never
 * needs focus. Enter and a row click both hand the entry to onItemClick, and Escape calls onClose.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.formatCurrency
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.secondary
import snr.keikopos.theme.surfaceBluePastel
import snr.keikopos.theme.surfacePinkPastel
import snr.keikopos.theme.surfacePurplePastel
import snr.keikopos.theme.violet

/**
 * The caller decides what happens after a pick, because onItemClick only receives the entry and
 * this screen never closes itself. onClose defaults to a no-op, so the header close button and
 * Escape do nothing unless it is supplied.
 */
@Composable
fun CariMopulPrice(
    onClose: () -> Unit = {},
    onItemClick: (MoPulPricelistModel) -> Unit
) {
    // Read from a composition local, so the surrounding switcher decides which repository backs
    // the list.
    val mopulRepo = LocalRepositorySwitcher.current.localMopulPrepaidRepository
    // Attached to the search field, so the arrow, Enter and Escape handling only works while that
    // field has focus.
    val focusRequester = remember { FocusRequester() }

    val searchInput = remember { mutableStateOf(TextFieldValue("")) }
    val mopulList = remember { mutableStateOf(listOf<MoPulPricelistModel>()) }
    val isRefreshing = remember { mutableStateOf(false) }

    val tipeList = remember { mutableStateOf(listOf<String>()) }
    val selectedTipe = remember { mutableStateOf<String?>(null) }

    val operatorList = remember { mutableStateOf(listOf<String>()) }
    val selectedOperator = remember { mutableStateOf<String?>(null) }

    val listState = rememberLazyListState()
    // A value of -1 means no row is highlighted; loadData sets it to 0 or -1 after each reload.
    val selectedIndex = remember { mutableIntStateOf(-1) }

    val scope = rememberCoroutineScope()

    // Runs as a coroutine in the composition scope and returns at once, so callers never wait for
    // the data. Every call refetches the full list and filters it in memory: search, then tipe,
    // then operator.
    fun loadData() {
        scope.launch {
            isRefreshing.value = true
            // allItems stays unfiltered and is the source for the tipe and operator options, so
            // typing a query never hides chips.
            val allItems = mopulRepo.getPricelist()
            // Extract tipe options from data, known tipes first in a fixed order
            val rawTipes = allItems.mapNotNull { it.tipe.takeIf { t -> t.isNotBlank() } }.distinct()
            // Known tipes come first in this order, and unknown ones follow alphabetically,
            // ignoring case. Blank tipes are dropped. For example, "game", "Pulsa", "voucher" and
            // "abc" sort to Pulsa, game, abc, voucher. distinct is case-sensitive, so "Pulsa" and
            // "pulsa" would become two chips.
            val preferredOrder = listOf("pulsa", "data", "pln", "etoll", "ematerai", "game", "pgn")
            tipeList.value = rawTipes.sortedWith { a, b ->
                val ai = preferredOrder.indexOf(a.lowercase())
                val bi = preferredOrder.indexOf(b.lowercase())
                // A known tipe always sorts before an unknown one. Two unknown tipes fall back to
                // a case-insensitive text comparison.
                when {
                    ai == -1 && bi == -1 -> a.compareTo(b, ignoreCase = true)
                    ai == -1 -> 1
                    bi == -1 -> -1
                    else -> ai.compareTo(bi)
                }
            }

            // Apply search first
            val filtered = if (searchInput.value.text.isBlank()) allItems else allItems.filter {
                (it.operator.contains(searchInput.value.text, ignoreCase = true)) ||
                (it.kode.contains(searchInput.value.text, ignoreCase = true)) ||
                (it.nominal.contains(searchInput.value.text, ignoreCase = true)) ||
                (it.tipe.contains(searchInput.value.text, ignoreCase = true)) ||
                (it.harga.toString().contains(searchInput.value.text))
            }

            // Operator options for the selected tipe
            operatorList.value = if (selectedTipe.value.isNullOrBlank()) {
                // Without a chosen tipe there are no operator options, which hides the operator
                // chip row.
                emptyList()
            } else {
                // Operators are taken from allItems, not from the search result, and are sorted in
                // plain string order, so uppercase names sort before lowercase ones.
                allItems.filter { it.tipe.equals(selectedTipe.value, ignoreCase = true) }
                    .map { it.operator }
                    .distinct()
                    .sorted()
            }

            // Apply tipe filter, then operator filter
            mopulList.value = filtered
                .let { base ->
                    if (selectedTipe.value.isNullOrBlank()) base
                    else base.filter { it.tipe.equals(selectedTipe.value, ignoreCase = true) }
                }
                .let { base ->
                    if (selectedOperator.value.isNullOrBlank()) base
                    else base.filter { it.operator.equals(selectedOperator.value, ignoreCase = true) }
                }

            // Cleared only after mopulList is assigned, so the spinner covers the whole
            // fetch-and-filter step.
            isRefreshing.value = false
            // Resetting to the first row after every reload means typing or switching chips moves
            // the highlight back to the top. An empty result gives -1, so Enter selects nothing.
            selectedIndex.intValue = if (mopulList.value.isNotEmpty()) 0 else -1
        }
    }

    // Keyed on Unit, so it runs once when the screen enters composition.
    LaunchedEffect(Unit) {
        loadData()
        // loadData only launches its work, so this delay does not wait for the data. It only adds
        // 100 ms between the launch and the focus request.
        delay(100)
        focusRequester.requestFocus()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp)
    ) {
        LocalHeaderSection(
            title = "Data Pulsa/PPOB",
            subtitle = "Cari harga Pulsa/PPOB",
            onClose = onClose,
        )

        // Dynamic tipe chips after close button
        if (tipeList.value.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            // The row appears only after the first load has produced at least one non-blank tipe.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(tipeList.value) { tipe ->
                    val tipeColor = pickColorForKey(tipe)
                    // The match ignores case, so chips differing only in case highlight together.
                    if (selectedTipe.value.equals(tipe, ignoreCase = true)) {
                        // Tapping the selected chip again only reloads, because there is no way
                        // back to "no tipe". The old operator choice is cleared first, so it
                        // cannot filter the new tipe's entries.
                        CustomButton(
                            text = toProperCase(tipe),
                            onClick = {
                                selectedTipe.value = tipe
                                operatorList.value = emptyList()
                                selectedOperator.value = null
                                loadData()
                            },
                            containerColor = tipeColor,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        CustomOutlinedButton(
                            text = toProperCase(tipe),
                            onClick = {
                                selectedTipe.value = tipe
                                operatorList.value = emptyList()
                                selectedOperator.value = null
                                loadData()
                            },
                            color = tipeColor
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Dynamic operator chips after tipe
        if (!selectedTipe.value.isNullOrBlank() && operatorList.value.isNotEmpty()) {
            // Shown only when a tipe is chosen and the unfiltered data has operators for it.
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // "All" sits before the operator chips and is filled while no operator is chosen.
                // Tapping it clears the operator filter.
                item {
                    val allColor = MaterialTheme.colorScheme.onSurfaceVariant
                    if (selectedOperator.value.isNullOrBlank()) {
                        CustomButton(
                            text = "All",
                            onClick = {
                                selectedOperator.value = null
                                loadData()
                            },
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary,
                            contentDescription = "Tampilkan semua operator"
                        )
                    } else {
                        CustomOutlinedButton(
                            text = "All",
                            onClick = {
                                selectedOperator.value = null
                                loadData()
                            },
                            color = allColor
                        )
                    }
                }
                // Operator chips show the raw operator text. Tapping one sets it as an exact,
                // case-insensitive filter.
                items(operatorList.value) { operator ->
                    if (selectedOperator.value.equals(operator, ignoreCase = true)) {
                        CustomButton(
                            text = operator,
                            onClick = {
                                selectedOperator.value = operator
                                loadData()
                            },
                            containerColor = MaterialTheme.colorScheme.primary,
                            contentColor = MaterialTheme.colorScheme.onPrimary
                        )
                    } else {
                        CustomOutlinedButton(
                            text = operator,
                            onClick = {
                                selectedOperator.value = operator
                                loadData()
                            },
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
        }

        // Search Input
        OutlinedTextField(
            value = searchInput.value,
            onValueChange = {
                searchInput.value = it
                loadData()
            },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focusRequester)
                .onPreviewKeyEvent { event ->
                    if (event.type == KeyEventType.KeyDown) {
                        // Preview handling runs before the text field sees the key. Returning true
                        // swallows the arrow keys, so the caret does not move while the highlight
                        // does. Only key-down events act, so the matching key-up events are passed
                        // on.
                        when (event.key) {
                            Key.DirectionDown -> {
                                // The upper bound stops at the last row. With an empty list, -1 <
                                // -1 is false, so nothing moves.
                                if (selectedIndex.intValue < mopulList.value.size - 1) {
                                    selectedIndex.intValue += 1
                                    // animateScrollToItem suspends, so it runs in the composition
                                    // scope and keeps the highlighted row in view.
                                    scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                                }
                                true
                            }
                            Key.DirectionUp -> {
                                // Stops at row 0. Up from -1 does nothing.
                                if (selectedIndex.intValue > 0) {
                                    selectedIndex.intValue -= 1
                                    scope.launch { listState.animateScrollToItem(selectedIndex.intValue) }
                                }
                                true
                            }
                            Key.Enter, Key.NumPadEnter -> {
                                // The indices check guards the -1 state and a list that shrank
                                // after the index was set.
                                if (selectedIndex.intValue in mopulList.value.indices) {
                                    onItemClick(mopulList.value[selectedIndex.intValue])
                                }
                                true
                            }
                            Key.Escape -> {
                                // Consumed here, so Escape never reaches the text field.
                                onClose()
                                true
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                },
            placeholder = { Text("Cari") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            shape = RoundedCornerShape(8.dp),
            singleLine = true
        )

        Spacer(modifier = Modifier.height(16.dp))

        // Content Area
        Box(
            modifier = Modifier
                .weight(1f),
            contentAlignment = Alignment.TopStart
        ) {
            // The spinner replaces the list on every reload, including each keystroke in the
            // search field.
            if (isRefreshing.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.Center)
                )
            } else if (mopulList.value.isEmpty()) {
                Text(
                    text = "Tidak ada data",
                    modifier = Modifier.align(Alignment.Center)
                )
            } else {
                // Shares listState with the key handler, which scrolls it.
                LazyColumn(
                    state = listState
                ) {
                    // The index from itemsIndexed is the same position selectedIndex refers to, so
                    // the highlight and Enter use the same row.
                    itemsIndexed(mopulList.value) { idx, item ->
                        val isSelected = (selectedIndex.intValue == idx)
                        Text(
                            text = "${item.operator} ${item.nominal} (${item.kode}) - Rp ${formatCurrency(item.harga)}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // The highlight is updated before onItemClick, so it already
                                    // points at the clicked row if the screen stays open.
                                    selectedIndex.intValue = idx
                                    onItemClick(item)
                                },
                            color = if (isSelected) MaterialTheme.colorScheme.primary else Color.Unspecified
                        )
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Describes the keys handled by the search field's preview handler.
        Text(
            text = "Gunakan Panah Atas/Bawah untuk navigasi, Enter untuk memilih, Esc untuk batal",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

}

/**
 * Splits on space, hyphen and underscore, lowercases each word and capitalizes its first letter.
 * For example, "e-toll_card" becomes "E Toll Card", and "PLN" becomes "Pln". Consecutive
 * separators yield empty words, which leave extra spaces in the result.
 */
private fun toProperCase(text: String): String {
    return text.split(' ', '-', '_')
        .joinToString(" ") { word ->
            word.lowercase().replaceFirstChar { ch -> if (ch.isLowerCase()) ch.titlecase() else ch.toString() }
        }
}

// picks a stable color per key for visual separation
private fun pickColorForKey(key: String): Color {
    // Eight colors. Tipes beyond eight, or hash collisions, will share a color.
    val palette = listOf(
        primary,
        secondary,
        violet,
        neonAqua,
        orangeMaterial,
        surfacePurplePastel,
        surfacePinkPastel,
        surfaceBluePastel
    )
    // The index is derived from the string's hash code, so the same tipe text always gets the same
    // color across reloads. For example, a hash of -13 gives 13 % 8 = 5, which picks
    // surfacePurplePastel.
    val idx = kotlin.math.abs(key.hashCode()) % palette.size
    return palette[idx]
}
