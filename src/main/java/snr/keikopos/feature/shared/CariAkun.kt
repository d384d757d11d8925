/*
 * Loads every account once from the repository's first emission, sorts it by kodeAkun and keeps it
 * in akunList. The filtered list is then derived in memory from akunList and the trimmed search
 * text. Keys pressed in the search field move selectedIndex through filtered, and two effects
 * reset that index for each new result list and scroll it into view. Enter, the IME search action
 * or a click hands the code and name to onSelectAkun, while Escape, Back or the header close
 * button call onDismiss.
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.LocalHeaderSection

/**
 * Account (CoA) picker in the manner of CariSupplier: search on kode akun and nama, arrows and
 * Enter to pick. onSelectAkun receives (kodeAkun, nama).
 */
@Composable
fun CariAkun(onDismiss: () -> Unit = {}, onSelectAkun: (kodeAkun: String, nama: String) -> Unit) {
    val coARepository = LocalRepositorySwitcher.current.coARepository
    // Remembered so the same requester stays attached to the search field; the focus request runs
    // in an effect, after the field has been composed.
    val requester = remember { FocusRequester() }
    var searchText by remember { mutableStateOf("") }
    var akunList by remember { mutableStateOf<List<AkunEntity>>(emptyList()) }
    // Starts true so the spinner shows from the first frame until the one-shot load ends, whether
    // it succeeds or fails.
    var isRefreshing by remember { mutableStateOf(true) }
    // -1 means no row is highlighted; any other value indexes filtered, not akunList, so it has to
    // be reset whenever filtered changes.
    var selectedIndex by remember { mutableIntStateOf(-1) }
    val listState = rememberLazyListState()

    LaunchedEffect(Unit) {
        requester.requestFocus()
    }
    LaunchedEffect(Unit) {
        try {
            // first() takes only the current emission of the flow, so accounts added while the
            // picker is open appear only after it is reopened. Sorting compares kodeAkun as text,
            // so "10" comes before "9".
            akunList = withContext(Dispatchers.IO) { coARepository.getAllAkun().first() }
                .sortedBy { it.kodeAkun }
        } catch (e: Exception) {
            // A failed load leaves akunList empty, so the list area shows the no-data message.
            println("Error loading akun: ${e.message}")
        } finally {
            isRefreshing = false
        }
    }

    // Recomputed only when akunList or searchText changes. The query is trimmed, so " 11 " matches
    // every account whose code or name contains 11 in any letter case, and a query of only spaces
    // shows the whole list.
    val filtered = remember(akunList, searchText) {
        val q = searchText.trim()
        if (q.isEmpty()) akunList
        else akunList.filter { it.kodeAkun.contains(q, ignoreCase = true) || it.nama.contains(q, ignoreCase = true) }
    }
    // A new search highlights its first match so Enter picks it
    LaunchedEffect(filtered) {
        // A blank search leaves nothing highlighted, so browsing the full list needs an arrow key
        // or a first Enter before Enter picks.
        selectedIndex = if (searchText.isNotBlank() && filtered.isNotEmpty()) 0 else -1
    }
    LaunchedEffect(selectedIndex) {
        // Skipped for -1; any other index is scrolled into view with animation, including row 0
        // after the reset above.
        if (selectedIndex >= 0 && filtered.isNotEmpty()) listState.animateScrollToItem(selectedIndex)
    }

    // Passes only the code and name on; closing the picker after a choice is left to the caller.
    val pick: (AkunEntity) -> Unit = { onSelectAkun(it.kodeAkun, it.nama) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(CommonUiDimens.spacingSm),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
    ) {
        LocalHeaderSection(
            title = "Cari Akun",
            subtitle = "Pilih akun dari daftar CoA",
            onClose = onDismiss,
        )
        OutlinedTextField(
            value = searchText,
            onValueChange = { searchText = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type != KeyEventType.KeyDown) return@onPreviewKeyEvent false
                    // Returning true consumes the key so the text field does not also act on it;
                    // false lets arrows through when nothing matches.
                    when (keyEvent.key) {
                        Key.DirectionDown -> {
                            if (filtered.isNotEmpty()) {
                                // From -1 the first Down lands on row 0; at the last row it stays,
                                // e.g. with 5 matches index 4 stays 4.
                                selectedIndex = min(selectedIndex + 1, filtered.size - 1)
                                true
                            } else false
                        }
                        Key.DirectionUp -> {
                            if (filtered.isNotEmpty()) {
                                // Up never goes below row 0, so from -1 it also lands on row 0.
                                selectedIndex = max(selectedIndex - 1, 0)
                                true
                            } else false
                        }
                        Key.Enter, Key.NumPadEnter -> {
                            // Without a valid highlight Enter only highlights row 0, so picking
                            // from the unfiltered list takes two presses; Enter is consumed even
                            // when nothing matches.
                            if (selectedIndex in filtered.indices) pick(filtered[selectedIndex])
                            else if (filtered.isNotEmpty()) selectedIndex = 0
                            true
                        }
                        Key.Escape, Key.Back -> {
                            onDismiss()
                            true
                        }
                        else -> false
                    }
                },
            label = { Text("Cari Akun") },
            placeholder = { Text("Ketik kode atau nama akun") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            trailingIcon = {
                if (searchText.isNotEmpty()) {
                    // Clearing makes filtered the full list again, and the selection effect then
                    // resets the highlight to -1.
                    IconButton(onClick = { searchText = "" }) {
                        Icon(Icons.Default.Clear, contentDescription = "Hapus pencarian")
                    }
                }
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(
                onSearch = { if (selectedIndex in filtered.indices) pick(filtered[selectedIndex]) }
            ),
            shape = RoundedCornerShape(CommonUiDimens.cornerSm),
            colors = OutlinedTextFieldDefaults.colors(
                focusedBorderColor = MaterialTheme.colorScheme.primary,
                unfocusedBorderColor = MaterialTheme.colorScheme.outline.copy(alpha = 0.6f),
            )
        )

        Spacer(Modifier.height(CommonUiDimens.spacingMd))

        // The height cap gives the LazyColumn inside a bounded height to fill, and the minimum
        // leaves room for the spinner and messages.
        Box(modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp, max = 480.dp)) {
            when {
                // Loading is checked first, so the no-data text never flashes before the first
                // load ends.
                isRefreshing -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                // Tells an empty account table apart from a search with no matches.
                filtered.isEmpty() -> Text(
                    text = if (akunList.isEmpty()) "Belum ada data akun" else "Akun tidak ditemukan",
                    modifier = Modifier.align(Alignment.Center),
                    color = MaterialTheme.colorScheme.outline
                )
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(bottom = 8.dp)
                ) {
                    // The highlight compares the row's position in filtered with selectedIndex,
                    // the same index the keys and Enter use.
                    itemsIndexed(filtered) { index, akun ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    if (index == selectedIndex) MaterialTheme.colorScheme.primaryContainer
                                    else Color.Transparent
                                )
                                .clickable { pick(akun) }
                                .padding(CommonUiDimens.spacingSm),
                            horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Text(akun.kodeAkun, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                            // The name takes the width left after the code, so long names wrap
                            // beside it.
                            Text(akun.nama, modifier = Modifier.weight(1f))
                        }
                    }
                }
            }
        }
    }
}
