/*
 * Shows a product's variants in a sheet, filters them by search text and reports the row the user
 * picks through onSelect; an optional dialog collects a new variant and hands it to onAddNew as
 * VarianBaruData. The search text drives filteredList, and both the list rows and the hardware-key
 * handler index into it through one shared selectedIndex state. Effects reset that index, scroll
 * back to the top when the query changes, and request focus so arrow and Enter keys reach the
 * handler. Layout choice is delegated to CommonResponsiveSheet, which gets the wide-screen flag
 * and a 0.40 width fraction.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.DialogType

/**
 * Sheet untuk memilih varian barang.
 * Juga menyediakan opsi tambah varian baru jika [onAddNew] diisi.
 *
 * Keyboard shortcuts (hardware keyboard):
 * • ↑/↓ Arrow  : navigasi item
 * • Enter Key  : pilih varian yang dipilih
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VarianListSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    varianList: List<BarangVarianEntity>,
    onSelect: (BarangVarianEntity) -> Unit,
    onAddNew: ((VarianBaruData) -> Unit)? = null,
    barangNama: String = "",
) {
    // Returning early drops all remembered state below from composition, so the search text,
    // selection and add-dialog fields start fresh each time the sheet becomes visible again.
    if (!visible) return

    val isWideScreen = AppState.isWideScreenState().value
    // This flag gates the focus request, the row highlight and the hint text; the key handler
    // itself is attached either way.
    val isKeyboard = AppState.isHardwareKeyboardAvailable()
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    var searchText by remember { mutableStateOf("") }
    // Kept as a MutableState holder rather than a delegate so the key lambda and the list rows
    // read and write the same object; it is an index into filteredList, not into varianList.
    val selectedIndex = remember { mutableStateOf(0) }
    val listState = rememberLazyListState()
    val focusRequester = remember { FocusRequester() }
    val scope = rememberCoroutineScope()
    var showAddDialog by remember { mutableStateOf(false) }

    // Recomputed only when the list or the query changes; a blank or whitespace-only query returns
    // the whole list.
    val filteredList = remember(varianList, searchText) {
        if (searchText.isBlank()) varianList
        else {
            // Both sides are lowercased, so the query "MER" matches nilai1 "merah"; null fields
            // give null and fail the == true check instead of throwing.
            val q = searchText.lowercase()
            varianList.filter { v ->
                listOf(v.nilai1, v.nilai2, v.nilai3, v.barcode)
                    .any { it?.lowercase()?.contains(q) == true }
            }
        }
    }

    // Runs once per entry into composition; requesting focus lets keys typed inside the sheet
    // reach the preview handler without a tap first.
    LaunchedEffect(Unit) {
        if (filteredList.isNotEmpty()) selectedIndex.value = 0
        if (isKeyboard) focusRequester.requestFocus()
    }

    // Also fires on first composition, because the key starts as the empty string. It uses the
    // filteredList already recomputed for the new query, so a narrowed search never leaves the
    // index pointing past the end.
    LaunchedEffect(searchText) {
        selectedIndex.value = 0
        if (filteredList.isNotEmpty()) listState.animateScrollToItem(0)
    }

    // onPreviewKeyEvent sees keys before the focused child, so arrows and Enter typed in the
    // search field are handled here; only KeyDown counts, and KeyUp returns false.
    val onPreviewKey: (KeyEvent) -> Boolean = { event ->
        if (event.type == KeyEventType.KeyDown) {
            when (event.key) {
                Key.DirectionDown -> {
                    // Stops at the last item: with three matches, Down at index 2 leaves it at 2
                    // but still returns true, so the key is consumed rather than passed on.
                    if (selectedIndex.value < filteredList.size - 1) {
                        // The scroll is launched in scope because the handler is not a suspend
                        // function; it targets the index after the increment.
                        selectedIndex.value++
                        scope.launch { listState.animateScrollToItem(selectedIndex.value) }
                    }
                    true
                }
                Key.DirectionUp -> {
                    // Mirrors the Down case: index 0 stays at 0 and the key is still consumed.
                    if (selectedIndex.value > 0) {
                        selectedIndex.value--
                        scope.launch { listState.animateScrollToItem(selectedIndex.value) }
                    }
                    true
                }
                Key.Enter, Key.NumPadEnter -> {
                    // Guards the empty result, where index 0 is not in indices, so Enter with no
                    // matches does nothing.
                    if (selectedIndex.value in filteredList.indices) {
                        onSelect(filteredList[selectedIndex.value])
                    }
                    true
                }
                else -> false
            }
        } else false
    }

    // Visibility is passed as true because the early return above already handles the hidden case.
    CommonResponsiveSheet(
        visible          = true,
        onDismiss        = onDismiss,
        sheetState       = sheetState,
        isWideScreen     = isWideScreen,
        widthFraction    = 0.40f,
    ) {
        // The key handler sits on this Column so it covers every focused child inside the sheet,
        // including the search input.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp)
                .onPreviewKeyEvent(onPreviewKey)
                .focusRequester(focusRequester),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(
                "Pilih Varian",
                style      = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
            if (barangNama.isNotBlank()) {
                Text(
                    barangNama,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }

            if (isKeyboard) {
                Text(
                    "↑↓ pilih, Enter pilih varian",
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.outline
                )
            }

            // Each edit recomputes filteredList and relaunches the searchText effect, which resets
            // the selection to the first match.
            CustomInput(
                value       = searchText,
                onValueChange = { searchText = it },
                placeholder = "Cari (nama varian / barcode)",
                modifier    = Modifier.fillMaxWidth(),
                contentDescription = "Cari varian berdasarkan nama atau barcode"
            )

            // Tells "product has no variants" apart from "search matched nothing" by checking the
            // unfiltered list.
            if (filteredList.isEmpty()) {
                Box(
                    modifier         = Modifier
                        .fillMaxWidth()
                        .height(120.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        if (varianList.isEmpty()) "Barang ini tidak memiliki varian"
                        else "Varian tidak ditemukan",
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            } else {
                // The height cap makes long lists scroll inside the sheet; the same listState is
                // the one the key handler scrolls.
                LazyColumn(
                    modifier            = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 400.dp),
                    state               = listState,
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // index is the position in filteredList, which is the same space selectedIndex
                    // counts in; the highlight shows only when a hardware keyboard is present.
                    itemsIndexed(filteredList) { index, varian ->
                        val isSelected = isKeyboard && index == selectedIndex.value
                        val bgColor = if (isSelected) MaterialTheme.colorScheme.secondaryContainer
                                      else Color.Transparent

                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(bgColor)
                                .clickable { onSelect(varian) }
                                .padding(14.dp),
                            verticalAlignment   = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Column(modifier = Modifier.weight(1f)) {
                                // Blank or null attributes are dropped before joining, so "Merah",
                                // null, "XL" becomes "Merah / XL", and all-blank attributes show a
                                // dash.
                                val namaAtribut = listOf(varian.nilai1, varian.nilai2, varian.nilai3)
                                    .filter { !it.isNullOrBlank() }
                                Text(
                                    namaAtribut.joinToString(" / ").ifBlank { "—" },
                                    fontWeight = FontWeight.Medium
                                )
                                if (!varian.barcode.isNullOrBlank()) {
                                    Text(
                                        varian.barcode.orEmpty(),
                                        style = MaterialTheme.typography.bodySmall,
                                        color = MaterialTheme.colorScheme.outline
                                    )
                                }
                            }
                            // A null price shows as 0; the format has no fraction digits and uses
                            // the default locale's grouping separator, so 15000.0 may read
                            // "15,000" or "15.000".
                            Text(
                                "Rp ${"%,.0f".format(varian.harga ?: 0.0)}",
                                fontWeight = FontWeight.SemiBold,
                                color      = MaterialTheme.colorScheme.primary
                            )
                        }
                        HorizontalDivider()
                    }
                }
            }

            // The add button and its dialog exist only when the caller supplies onAddNew.
            if (onAddNew != null) {
                Spacer(Modifier.height(4.dp))
                CustomButton(
                    text               = "+ Tambah Varian Baru",
                    onClick            = { showAddDialog = true },
                    modifier           = Modifier.fillMaxWidth(),
                    icon               = Icons.Default.AddCircle,
                    contentDescription = "Tambah varian baru untuk barang ini"
                )
            }
        }
    }

    // The field states are remembered inside this branch, so they are discarded when the dialog
    // closes and start empty the next time it opens.
    if (showAddDialog && onAddNew != null) {
        var newNama    by remember { mutableStateOf("") }
        var newBarcode by remember { mutableStateOf("") }
        var newNilai2  by remember { mutableStateOf("") }
        var newNilai3  by remember { mutableStateOf("") }

        CustomDialog(
            title              = "Tambah Varian Baru",
            onConfirm          = {
                if (newNama.isNotBlank()) {
                    // Confirming with a blank name does nothing and keeps the dialog open. Only
                    // the name is trimmed; blank optional fields become null, while non-blank ones
                    // keep any surrounding spaces.
                    onAddNew(
                        VarianBaruData(
                            nilai1  = newNama.trim(),
                            barcode = newBarcode.ifBlank { null },
                            nilai2  = newNilai2.ifBlank { null },
                            nilai3  = newNilai3.ifBlank { null }
                        )
                    )
                    // The dialog closes only after a successful add; the sheet stays open and
                    // onSelect is not called for the new variant.
                    showAddDialog = false
                }
            },
            onDismiss          = { showAddDialog = false },
            confirmText        = "TAMBAH",
            dismissText        = "BATAL",
            buttonCount        = 2,
            dialogType         = DialogType.INFO,
            content            = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The product name line appears even when barangNama is empty, unlike the
                    // header above, which hides it.
                    Text(
                        "Barang: $barangNama",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.outline
                    )
                    CustomInput(
                        value         = newNama,
                        onValueChange = { newNama = it },
                        placeholder   = "Nama Varian *",
                        modifier      = Modifier.fillMaxWidth(),
                        contentDescription = "Nama varian barang (wajib diisi)"
                    )
                    CustomInput(
                        value         = newBarcode,
                        onValueChange = { newBarcode = it },
                        placeholder   = "Barcode",
                        modifier      = Modifier.fillMaxWidth(),
                        contentDescription = "Barcode khusus varian ini (opsional)"
                    )
                    CustomInput(
                        value         = newNilai2,
                        onValueChange = { newNilai2 = it },
                        placeholder   = "Atribut 2",
                        modifier      = Modifier.fillMaxWidth(),
                        contentDescription = "Nilai atribut kedua (opsional)"
                    )
                    CustomInput(
                        value         = newNilai3,
                        onValueChange = { newNilai3 = it },
                        placeholder   = "Atribut 3",
                        modifier      = Modifier.fillMaxWidth(),
                        contentDescription = "Nilai atribut ketiga (opsional)"
                    )
                }
            }
        )
    }
}

/** A new variant typed in VarianListSheet's add dialog; only nilai1 is required. */
data class VarianBaruData(
    val nilai1: String,
    val barcode: String? = null,
    val nilai2: String? = null,
    val nilai3: String? = null
)
