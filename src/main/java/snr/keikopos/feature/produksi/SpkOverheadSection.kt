/*
 * Draws one production order's overhead-cost editor as a list of editable rows, each with a cost
 * name, an amount, a payment account picker and a remove button, plus add and save buttons. The
 * class keeps no list of its own; it reads and writes the row list and the "last added" marker
 * through MutableState objects owned by the caller, so edits here reach the caller and cause
 * recomposition. Each button and field gets its handler by calling a helper during composition
 * (newOverheadRow, renameOverheadRow, simpanOverhead and others), which must return the callback.
 * The save helper also receives the DAO, repository, reload function, snackbar and dialog states.
 */
package snr.keikopos.feature.produksi

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.db.dao.ProductionOverheadCostDao
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ProductionOrderEntity
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.ProductionOrderRepository

class SpkOverheadSection(
    private val item: ProductionOrderEntity,
    private val overheadItemsState: MutableState<List<OverheadItem>>,
    private val lastAddedOverheadState: MutableState<String>,
    private val scope: CoroutineScope,
    private val overheadDao: ProductionOverheadCostDao,
    private val spkRepo: ProductionOrderRepository,
    private val loadData: suspend () -> Unit,
    private val snackbarHostState: SnackbarHostState,
    private val editOverheadItemState: MutableState<ProductionOrderEntity?>,
    private val showAddOverheadState: MutableState<Boolean>,
    private val toastLevelState: MutableState<ToastLevel>
) {

    /**
     * Delegating to overheadItemsState means that reading this property inside invoke subscribes
     * the composition to the shared list. Assigning it replaces the caller's list.
     */
    private var overheadItems by overheadItemsState
    /**
     * Read in the LaunchedEffect key below, so each change to this value restarts the focus effect
     * on every row.
     */
    private var lastAddedOverhead by lastAddedOverheadState

    /**
     * As a composable operator, an instance is drawn by calling it like a function, for example
     * section(scope), and it can be built once and reused across recompositions.
     */
    @Composable
    operator fun invoke(visibilityScope: AnimatedVisibilityScope) {
        // The 22 dp start padding indents this section beneath the order it belongs to. The right
        // edge gets no padding.
        Column(
            modifier = Modifier.padding(start = 22.dp, top = 4.dp, bottom = 8.dp, end = 0.dp)
        ) {
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = "Biaya Overhead - ${item.noSpk}",
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Text(
                text = "Produk: ${item.kodeProduk}",
                fontSize = 11.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            Spacer(modifier = Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Daftar Biaya", fontWeight = FontWeight.Bold, fontSize = 12.sp, style = MaterialTheme.typography.titleSmall)
                Spacer(modifier = Modifier.weight(1f))
                // newOverheadRow is evaluated on every recomposition. Its returned lambda, not the
                // call itself, runs on click.
                CustomButton(
                    onClick = newOverheadRow(overheadItemsState, lastAddedOverheadState),
                    text = "Tambah",
                    icon = Icons.Default.AddCircle,
                    contentDescription = "Tambah baris biaya overhead baru",
                    containerColor = MaterialTheme.colorScheme.primary
                )
            }
            Spacer(modifier = Modifier.height(4.dp))
            // Rows are addressed by list position (idx) for rename, amount, account and removal.
            // Per-row remembered state is keyed on ovhItem.id instead, so it follows the item when
            // an earlier row is removed.
            overheadItems.forEachIndexed { idx, ovhItem ->
                val ovhFocus = remember(ovhItem.id) { FocusRequester() }
                // Keyed on lastAddedOverhead, not on the row. Every row's effect relaunches
                // whenever that value changes, and focusOverheadRow is given this row, its
                // requester and the shared state to act on.
                LaunchedEffect(lastAddedOverhead) {
                    focusOverheadRow(ovhItem, ovhFocus, lastAddedOverheadState)
                }
                Row(
                    Modifier
                        .fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Nama biaya overhead
                    CustomInput(
                        value = ovhItem.nama,
                        onValueChange = renameOverheadRow(overheadItemsState, idx, ovhItem),
                        placeholder = "Nama biaya overhead",
                        label = "Nama",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(ovhFocus),
                        keyboardOptions = KeyboardOptions(
                            imeAction = ImeAction.Next
                        )
                    )
                    // Jumlah biaya
                    CustomInput(
                        value = ovhItem.biaya,
                        onValueChange = changeOverheadBiaya(overheadItemsState, idx, ovhItem),
                        label = "Biaya",
                        modifier = Modifier.width(100.dp),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Number,
                            imeAction = ImeAction.Done
                        ),
                        visualTransformation = ThousandSeparatorTransformation(),
                        placeholder = "Jumlah biaya overhead"
                    )
                    // Keyed on the item id so that removing a row above does not leave this row's
                    // menu open or closed by mistake.
                    val sumberExpanded = remember(ovhItem.id) { mutableStateOf(false) }
                    // Dropdown pilih akun (dari daftar COA)
                    val allAkun = remember { mutableStateOf(emptyList<AkunEntity>()) }
                    // The Unit key runs loadAkunList once per row when the row first enters
                    // composition. The allAkun state above is remembered per row position, so each
                    // row holds and loads its own copy of the account list.
                    LaunchedEffect(Unit) {
                        loadAkunList(allAkun)
                    }
                    // This is null while the list is still empty or when no account matches
                    // kodeAkunBayar. In that case the button reads "Pilih Akun". Only the last
                    // four characters of the code are shown; for example, a code of "1-1101"
                    // displays as "1101" followed by the account name.
                    val selectedAkun = allAkun.value.find { it.kodeAkun == ovhItem.kodeAkunBayar }
                    Box {
                        CustomOutlinedButton(
                            text = if (selectedAkun != null) "${selectedAkun.kodeAkun.takeLast(4)} ${selectedAkun.nama}" else "Pilih Akun",
                            onClick = toggleSumberExpanded(sumberExpanded),
                            modifier = Modifier.width(140.dp),
                            contentDescription = "Pilih akun coa untuk pembayaran overhead"
                        )
                        // Tapping outside the menu closes it by clearing the row's expanded flag.
                        // Choosing an entry is handled inside pilihAkunMenu, which also receives
                        // that flag.
                        DropdownMenu(
                            expanded = sumberExpanded.value,
                            onDismissRequest = { sumberExpanded.value = false }
                        ) {
                            pilihAkunMenu(allAkun, idx, ovhItem, sumberExpanded, overheadItemsState)
                        }
                    }
                    // Removal goes by the index captured in this composition pass. Other rows'
                    // remembered state survives because it is keyed on their ids.
                    CustomIconButton(
                        onClick = removeOverheadRow(overheadItemsState, idx),
                        icon = Icons.Default.Close,
                        tint = MaterialTheme.colorScheme.error,
                        size = 38.dp,
                        contentDescription = "Hapus",
                        tooltip = "Hapus"
                    )
                }
                Spacer(modifier = Modifier.height(2.dp))
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Tombol simpan biaya overhead SPK
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.Top
            ) {
                // All persistence happens behind this one button. Row edits only change the
                // in-memory list until simpanOverhead's handler runs, and that handler gets the
                // reload function and dialog states for whatever follows the save.
                CustomButton(
                    onClick = simpanOverhead(
                        scope, overheadDao, spkRepo, loadData,
                        snackbarHostState,
                        overheadItemsState,
                        editOverheadItemState, showAddOverheadState,
                        toastLevelState
                    ), text = "SIMPAN",
                    icon = Icons.Default.Save,
                    contentDescription = "Simpan data biaya overhead",
                )
            }
        }
    }

}
