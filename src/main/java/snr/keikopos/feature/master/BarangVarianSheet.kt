package snr.keikopos.feature.master

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet

@Composable
fun BarangVarianSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    kodeBarang: String,
    snackbarHostState: SnackbarHostState
) {
    // Returning before any remember call means all sheet state is dropped while hidden, so
    // reopening starts with an empty form and a fresh load.
    if (!visible) return

    val scope = rememberCoroutineScope()
    val isWideScreen = AppState.isWideScreenState()
    // skipPartiallyExpanded opens the sheet fully expanded instead of stopping at half height.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    var varianList = remember { mutableStateOf<List<BarangVarianEntity>>(emptyList()) }
    // Starts true so the first frame shows loading until loadData finishes.
    val isLoading = remember { mutableStateOf(true) }

    val showForm = remember { mutableStateOf(false) }
    val editId = remember { mutableStateOf<String?>(null) }

    val formAtribut1 = remember { mutableStateOf("") }
    val formNilai1 = remember { mutableStateOf("") }
    val formAtribut2 = remember { mutableStateOf("") }
    val formNilai2 = remember { mutableStateOf("") }
    val formBarcode = remember { mutableStateOf("") }
    val formHarga = remember { mutableStateOf("") }
    val formStok = remember { mutableStateOf("") }
    val statusExpanded = remember { mutableStateOf(false) }
    val showDeleteConfirmId = remember { mutableStateOf<String?>(null) }

    // Distinct attribute names already used by the variants, for suggestions in the form
    val atribut1List = remember(varianList.value) {
        varianList.value.mapNotNull { it.atribut1 }.distinct()
    }
    val atribut2List = remember(varianList.value) {
        varianList.value.mapNotNull { it.atribut2 }.distinct()
    }

    // Keyed on kodeBarang, so the list reloads when a different item is shown, not on every
    // recomposition.
    LaunchedEffect(kodeBarang) {
        loadData(scope, kodeBarang, isLoading, varianList)
    }

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onDismiss,
        sheetState = sheetState,
        isWideScreen = readWideScreen(isWideScreen),
        widthFraction = 0.5f,
    ) {
        sheetContent(
            scope, kodeBarang, snackbarHostState, showForm, editId,
            formAtribut1, formNilai1, formAtribut2, formNilai2,
            formBarcode, formHarga, formStok,
            atribut1List, atribut2List, isLoading, varianList,
            showDeleteConfirmId, this
        )
    }

}
