/*
 * Maintains the item master in one stateful composable: a form to add or edit an item and a
 * searchable list showing stock per lokasi, variants, batches and units. BarangScreen holds all
 * form, list and dialog state as remembered MutableState and passes the same holders to
 * BarangForm, BarangListSection and the load and save helpers. Selecting an item, or typing an
 * existing kode, runs fillForm and switches to edit mode. save validates, hands the state to
 * saveBarang and then clears the one-time opening stock. On wide screens the form and list sit
 * side by side; on narrow ones the list opens in a sheet.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.PriceChange
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Style
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableDoubleState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BarangFarmasiEntity
import snr.keikopos.db.entities.CustomerTypeEntity
import snr.keikopos.feature.barang.BarangAddJenisModal
import snr.keikopos.feature.barang.BarangCalcHargaDialog
import snr.keikopos.feature.barang.BarangCalcPPNDialog
import snr.keikopos.feature.barang.BarangMultiPriceDialog
import snr.keikopos.feature.barang.BarangSearchSheet
import snr.keikopos.feature.barang.BarangUpgradeDialog
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangModel
import snr.keikopos.models.JenisModel
import snr.keikopos.models.LokasiModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.StockPerLokasi
import snr.keikopos.util.BackHandler

/**
 * Master Barang: list with search, add/edit/delete, opening stock per lokasi, batch (APOTEK),
 * prices per customer type, image (F&B), multi price, calculators, variants and units.
 * [onResult] receives the saved item; [showList] = false shows only the form (embedded use).
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun BarangScreen(
    onBack: () -> Unit,
    onResult: ((v_BarangModel) -> Unit)? = null,
    initialKode: String? = null,
    initialNama: String? = null,
    initialHpp: Double? = null,
    initialSatuan: String? = null,
    showList: Boolean = true
) {
    // All suspend work of the screen runs in this scope (loading, saving, deleting, snackbars), so
    // it is cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Observed state. A change switches between the two-pane layout and the sheet layout.
    val isWideScreen by AppState.isWideScreenState()
    val snackbarHostState = remember { SnackbarHostState() }
    // One level shared by every snackbar of the screen and handed to saveBarang. Each caller sets
    // it before showing its message, and the host reads it when it draws.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // Nullable. Without a navigator the upgrade action skips opening settings.
    val navigator = LocalNavigator.current

    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val barangRepo = repositorySwitcher.barangRepository
    val jenisRepo = repositorySwitcher.jenisRepository
    val lokasiRepo = repositorySwitcher.lokasiRepository
    // A missing business type becomes an empty string. It matches neither "APOTEK" nor "F&B", so
    // the batch, farmasi and image parts stay hidden.
    val currentTipeUsaha = sessionManager.tipeUsaha ?: ""

    // Back handling goes to onBack, as do the Escape and Back keys caught on the Box below.
    BackHandler(onBack = { onBack() })

    // list data (filled by loadBarangList)
    val listBarang = remember { mutableStateOf<List<v_BarangModel>>(emptyList()) }
    // Keyed by item kode. The list row sums these per-lokasi stocks for its total.
    val stockMap = remember { mutableStateOf<Map<String, List<StockPerLokasi>>>(emptyMap()) }
    // Keyed by kode. Each pair is shown as its label followed by its quantity.
    val varianStockMap = remember { mutableStateOf<Map<String, List<Pair<String, Double>>>>(emptyMap()) }
    // Keyed by kode. Each triple is shown as first@second with the third as quantity, and only for
    // APOTEK.
    val batchStockMap = remember { mutableStateOf<Map<String, List<Triple<String, String, Double>>>>(emptyMap()) }
    // Keyed by kode. The Int is a count and the Double a stock; the row shows them only when the
    // count is above 0.
    val unitStockMap = remember { mutableStateOf<Map<String, Pair<Int, Double>>>(emptyMap()) }
    // Keyed by kode. For APOTEK, an entry alone marks the row as a medicine.
    val farmasiMap = remember { mutableStateOf<Map<String, BarangFarmasiEntity>>(emptyMap()) }
    val searchText = remember { mutableStateOf("") }

    // masters for the dropdowns
    val jenisList = remember { mutableStateOf<List<JenisModel>>(emptyList()) }
    // Both dropdown lists stay empty if loadMasters fails.
    val lokasiList = remember { mutableStateOf<List<LokasiModel>>(emptyList()) }

    // form
    val barang = remember { mutableStateOf(newBarangModel(initialKode, initialNama, initialHpp, initialSatuan)) }
    // True while an existing item is in the form. The kode field turns read-only, opening stock
    // and batch are hidden, and multi price, VARIAN, UNIT and HAPUS become available. fillForm
    // sets it, and it is also handed to saveBarang.
    val isEdit = remember { mutableStateOf(false) }
    // hargaText and hppText keep the raw field text, so partial input such as a trailing comma
    // survives. The model receives the parsed number on each keystroke.
    val hargaText = remember { mutableStateOf("") }
    val hppText = remember { mutableStateOf(numText(initialHpp)) }
    // Opening stock of a new item at lokasi. The Double is the value passed to saveBarang; the
    // text is what the field shows.
    val stokAwal = remember { mutableDoubleStateOf(0.0) }
    val stokAwalText = remember { mutableStateOf("") }
    // Starts at the session's lokasi. fillForm does not reset it, so the chosen lokasi carries
    // over from one item to the next.
    val lokasi = remember { mutableStateOf(sessionManager.lokasi) }
    // The batch fields appear only for a new APOTEK item and are cleared by fillForm and after a
    // new item saves.
    val batchNoBatch = remember { mutableStateOf("") }
    val batchStok = remember { mutableDoubleStateOf(0.0) }
    val batchStokText = remember { mutableStateOf("") }
    val batchTglExpired = remember { mutableStateOf("") }
    // Image bytes of the item in the form. BarangImageField falls back to them when gambarPath is
    // not a readable file.
    val editGambarBlob = remember { mutableStateOf<ByteArray?>(null) }

    // prices per customer type, keyed by type name
    val customerTypes = remember { mutableStateOf<List<CustomerTypeEntity>>(emptyList()) }
    val additionalPrices = remember { mutableStateOf<Map<String, Double>>(emptyMap()) }
    // fillForm turns this on when the loaded item has at least one customer price.
    val showAdditionalPrices = remember { mutableStateOf(false) }
    val showAddTypeDialog = remember { mutableStateOf(false) }
    // Name typed in the add-type dialog. Only the dialog's input writes it here.
    val newTypeName = remember { mutableStateOf("") }

    // plan limit
    val upgradeMessage = remember { mutableStateOf("") }
    // Both holders go to saveBarang. When the dialog shows, its upgrade action opens settings.
    val showUpgradeDialog = remember { mutableStateOf(false) }

    // sheets and dialogs
    val showSearch = remember { mutableStateOf(false) }
    val showAddJenis = remember { mutableStateOf(false) }
    val showMultiPrice = remember { mutableStateOf(false) }
    val showCalcHarga = remember { mutableStateOf(false) }
    val showCalcPPN = remember { mutableStateOf(false) }
    // Closing either sheet reloads the list, as the onDismiss handlers below do.
    val showVarian = remember { mutableStateOf(false) }
    val showUnit = remember { mutableStateOf(false) }
    // Gates delete: HAPUS in the form only sets this flag.
    val showDeleteConfirm = remember { mutableStateOf(false) }

    // Every sheet opens fully, skipping the half-open state.
    val searchSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val multiPriceSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    // Both calculators share this one sheet state.
    val calcSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val upgradeSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus is requested at start and after reset only when a hardware keyboard is present, so
    // touch devices don't pop up the soft keyboard.
    val focusKode = remember { FocusRequester() }

    // Refills the list and all five stock maps in one call. It runs at start, after delete and
    // when the variant or unit sheet closes, and is also passed to saveBarang.
    val loadList: suspend () -> Unit = {
        loadBarangList(
            barangRepo, currentTipeUsaha, listBarang, stockMap, varianStockMap,
            batchStockMap, unitStockMap, farmasiMap
        )
    }

    // A failure is printed, and the previous master lists stay.
    val loadMasters: suspend () -> Unit = {
        try {
            jenisList.value = jenisRepo.getJenisList()
            lokasiList.value = lokasiRepo.getLokasiList()
        } catch (e: Exception) {
            println("Error loading masters: ${e.message}")
        }
    }

    // Puts an item (or an empty one) into the form and loads its customer prices and image
    val fillForm: suspend (BarangModel, Boolean) -> Unit = { item, edit ->
        barang.value = item
        isEdit.value = edit
        hargaText.value = numText(item.harga)
        hppText.value = numText(item.hpp)
        stokAwal.doubleValue = 0.0
        stokAwalText.value = ""
        batchNoBatch.value = ""
        batchStok.doubleValue = 0.0
        batchStokText.value = ""
        batchTglExpired.value = ""
        editGambarBlob.value = null
        additionalPrices.value = emptyMap()
        loadCustomerPrices(currentTipeUsaha, customerTypes, barang, editGambarBlob, additionalPrices)
        showAdditionalPrices.value = additionalPrices.value.isNotEmpty()
    }

    // fillForm suspends, so the reset runs in a coroutine. The empty model is built without the
    // initial values, so initialKode and the rest no longer apply after a reset.
    val resetForm: () -> Unit = {
        scope.launch {
            fillForm(newBarangModel(null, null, null, null), false)
            if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
        }
    }

    // Used both for list taps and by checkExisting. The search sheet closes once the form is
    // filled.
    val selectBarang: (v_BarangModel) -> Unit = { item ->
        scope.launch {
            fillForm(item.barang, true)
            showSearch.value = false
        }
    }

    // Typing an existing kode switches the form to editing that item
    val checkExisting: () -> Unit = {
        val kode = barang.value.kode.trim()
        if (!isEdit.value && kode.isNotEmpty()) {
            // Runs when the kode field's IME Next fires. The trimmed kode must equal an item's
            // kode exactly, and only the list from the last loadList is searched.
            listBarang.value.find { it.kode == kode }?.let { selectBarang(it) }
        }
    }

    // The checks stop at the first failure: blank kode, blank nama, then, for a new item only, a
    // trimmed kode already in the loaded list. saveBarang is called only when all three pass.
    val save: () -> Unit = {
        scope.launch {
            when {
                barang.value.kode.isBlank() -> {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode barang tidak boleh kosong")
                }
                barang.value.nama.isNullOrBlank() -> {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Nama barang tidak boleh kosong")
                }
                // A new item must not overwrite an existing one with the same kode
                !isEdit.value && listBarang.value.any { it.kode == barang.value.kode.trim() } -> {
                    toastLevel.value = ToastLevel.Warning
                    snackbarHostState.showSnackbar("Kode ${barang.value.kode.trim()} sudah terdaftar")
                }
                else -> {
                    // isEdit is captured before the call because its holder is passed to
                    // saveBarang. Comparing afterwards, false before and true after means a new
                    // item has just been saved.
                    val wasEdit = isEdit.value
                    // The trimmed kode is written back so the saved kode matches the one checked
                    // for duplicates: " A01 " is stored as "A01".
                    barang.value = barang.value.copy(kode = barang.value.kode.trim())
                    invokeSaveBarang {
                        // onResult is forwarded only for a non-null saved item, so the caller of
                        // BarangScreen never receives null.
                        saveBarang(
                            sessionManager, snackbarHostState, barangRepo, currentTipeUsaha, scope,
                            toastLevel, isEdit, upgradeMessage, showUpgradeDialog, barang,
                            additionalPrices, stokAwal, lokasi, batchNoBatch, batchStok,
                            batchTglExpired, loadList,
                            onResult = { saved -> if (saved != null) onResult?.invoke(saved) }
                        )
                    }
                    // A new item that saved is now in edit mode: its opening stock and batch
                    // are written once, so the fields are cleared.
                    if (!wasEdit && isEdit.value) {
                        stokAwal.doubleValue = 0.0
                        stokAwalText.value = ""
                        batchNoBatch.value = ""
                        batchStok.doubleValue = 0.0
                        batchStokText.value = ""
                        batchTglExpired.value = ""
                    }
                }
            }
        }
    }

    // Deleting reads kode before fillForm empties the form, so the message names the deleted item.
    val delete: () -> Unit = {
        scope.launch {
            try {
                val kode = barang.value.kode
                invokeDeleteBarang { barangRepo.deleteBarang(kode) }
                toastLevel.value = ToastLevel.Success
                // The snackbar runs in its own coroutine because showSnackbar suspends until the
                // message is dismissed. Awaiting it here would hold back the form reset and the
                // list reload.
                scope.launch { snackbarHostState.showSnackbar("Barang $kode dihapus") }
                // After deletion the form returns to an empty new item, so the edit-only actions
                // disappear.
                fillForm(newBarangModel(null, null, null, null), false)
                loadList()
            } catch (e: Exception) {
                // When the delete call itself fails, the form still shows the item and the error
                // is reported.
                toastLevel.value = ToastLevel.Danger
                scope.launch { snackbarHostState.showSnackbar("Gagal menghapus: ${e.message}") }
            }
        }
    }

    // Runs once when the screen enters composition. loadList must finish before the initialKode
    // lookup below, because that lookup searches listBarang.
    LaunchedEffect(Unit) {
        loadMasters()
        loadList()
        // Loads the customer types and prices for the starting form, whether empty or prefilled.
        loadCustomerPrices(currentTipeUsaha, customerTypes, barang, editGambarBlob, additionalPrices)
        // An initial kode that already exists opens that item for editing
        val kode = initialKode?.trim().orEmpty()
        // isNotEmpty sits inside the predicate, so a blank initialKode matches nothing. On a match
        // the form opens the stored item in edit mode, not the initial values.
        listBarang.value.find { kode.isNotEmpty() && it.kode == kode }?.let { fillForm(it.barang, true) }
        if (AppState.isHardwareKeyboardAvailable()) focusKode.requestFocus()
    }

    // Recomputed only when the search text or the list changes. The query is trimmed and matched
    // case-insensitively against kode, nama and jenis, so "susu" finds kode "SUSU01".
    val filteredBarang = remember(searchText.value, listBarang.value) {
        val q = searchText.value.trim()
        if (q.isEmpty()) listBarang.value
        else listBarang.value.filter {
            it.kode.contains(q, ignoreCase = true) ||
                (it.nama?.contains(q, ignoreCase = true) == true) ||
                (it.jenis?.contains(q, ignoreCase = true) == true)
        }
    }

    // One list content serves both layouts: beside the form on wide screens and inside the search
    // sheet on narrow ones. selectedKode is set only while editing, so no row is highlighted for a
    // new item.
    val listContent: @Composable (Modifier) -> Unit = { modifier ->
        BarangListSection(
            modifier = modifier,
            searchText = searchText,
            items = filteredBarang,
            selectedKode = if (isEdit.value) barang.value.kode else null,
            currentTipeUsaha = currentTipeUsaha,
            stockMap = stockMap.value,
            varianStockMap = varianStockMap.value,
            batchStockMap = batchStockMap.value,
            unitStockMap = unitStockMap.value,
            farmasiMap = farmasiMap.value,
            onSelect = selectBarang
        )
    }

    // Escape or Back on key-down leaves the screen and consumes the event. Key-up and other keys
    // pass through.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { keyEvent ->
                if (keyEvent.type == KeyEventType.KeyDown &&
                    (keyEvent.key == Key.Escape || keyEvent.key == Key.Back)
                ) {
                    onBack()
                    true
                } else false
            }
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Data Barang",
                subtitle = "Kelola barang, harga dan stok",
                onBack = onBack,
                actions = {
                    if (showList && !isWideScreen) {
                        // Shown only when the list is enabled and the screen is narrow; on wide
                        // screens the list is always visible.
                        IconButton(onClick = { showSearch.value = true }) {
                            Icon(Icons.Default.Search, contentDescription = "Cari barang")
                        }
                    }
                }
            )
            CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
                Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                    // The form takes 45% of the row when the list sits beside it and the full
                    // width otherwise. It scrolls on its own.
                    Column(
                        modifier = Modifier
                            .weight(if (showList && isWideScreen) 0.45f else 1f)
                            .fillMaxHeight()
                            .verticalScroll(rememberScrollState())
                    ) {
                        BarangForm(
                            scope = scope,
                            currentTipeUsaha = currentTipeUsaha,
                            barang = barang,
                            isEdit = isEdit,
                            hargaText = hargaText,
                            hppText = hppText,
                            stokAwal = stokAwal,
                            stokAwalText = stokAwalText,
                            lokasi = lokasi,
                            lokasiList = lokasiList.value,
                            jenisList = jenisList.value,
                            batchNoBatch = batchNoBatch,
                            batchStok = batchStok,
                            batchStokText = batchStokText,
                            batchTglExpired = batchTglExpired,
                            editGambarBlob = editGambarBlob.value,
                            customerTypes = customerTypes.value,
                            additionalPrices = additionalPrices,
                            showAdditionalPrices = showAdditionalPrices,
                            focusKode = focusKode,
                            onCheckExisting = checkExisting,
                            onAddJenis = { showAddJenis.value = true },
                            onAddType = { showAddTypeDialog.value = true },
                            onCalcHarga = { showCalcHarga.value = true },
                            onCalcPPN = { showCalcPPN.value = true },
                            onMultiPrice = { showMultiPrice.value = true },
                            onVarian = { showVarian.value = true },
                            onUnit = { showUnit.value = true },
                            onSave = save,
                            onReset = resetForm,
                            onDelete = { showDeleteConfirm.value = true }
                        )
                        // On narrow screens this button is a second way to open the list sheet.
                        if (showList && !isWideScreen) {
                            Spacer(modifier = Modifier.height(16.dp))
                            CustomButton(
                                text = "DAFTAR BARANG",
                                onClick = { showSearch.value = true },
                                modifier = Modifier.fillMaxWidth(),
                                icon = Icons.AutoMirrored.Filled.List,
                                containerColor = MaterialTheme.colorScheme.secondary,
                                contentDescription = "Tampilkan daftar semua barang"
                            )
                        }
                    }
                    // In the wide layout the list takes the remaining 55% next to the form.
                    if (showList && isWideScreen) {
                        Spacer(modifier = Modifier.width(24.dp))
                        listContent(Modifier.weight(0.55f).fillMaxHeight())
                    }
                }
            }
        }

        // Aligned to the bottom of the Box so messages float over the form. The colour comes from
        // toastLevel when the snackbar draws.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            CustomToastSnackbar(data, level = toastLevel.value)
        }
    }

    // narrow screens: the list in a sheet
    BarangSearchSheet(
        visible = showList && showSearch.value,
        onDismiss = { showSearch.value = false },
        sheetState = searchSheetState
    ) {
        // The sheet shows only when showList is true, so the embedded form-only use never opens
        // it.
        listContent(Modifier.fillMaxWidth().heightIn(max = 600.dp))
    }

    BarangAddJenisModal(
        visible = showAddJenis.value,
        onClose = { showAddJenis.value = false },
        onResult = { jenis ->
            scope.launch { applyNewJenis(loadMasters, jenis, { showAddJenis.value = false }, barang) }
        }
    )

    // Receives the form's current harga as the base price. That may be an unsaved edit, and a null
    // price becomes 0. Only the multi price button sets showMultiPrice, and that button is enabled
    // only in edit mode.
    BarangMultiPriceDialog(
        visible = showMultiPrice.value,
        isWideScreen = isWideScreen,
        sheetState = multiPriceSheetState,
        barangKode = barang.value.kode,
        hargaJualDasar = barang.value.harga ?: 0.0,
        onClose = { showMultiPrice.value = false }
    )

    // Both calculators give the HPP per satuan
    BarangCalcHargaDialog(
        visible = showCalcHarga.value,
        isWideScreen = isWideScreen,
        sheetState = calcSheetState,
        onClose = { showCalcHarga.value = false },
        onConfirm = { hpp, _ ->
            barang.value = barang.value.copy(hpp = hpp)
            hppText.value = numText(hpp)
            showCalcHarga.value = false
        }
    )

    // Shares calcSheetState with the price calculator. The second value of onConfirm is ignored.
    // hppText is rewritten so the field matches the new model HPP.
    BarangCalcPPNDialog(
        visible = showCalcPPN.value,
        isWideScreen = isWideScreen,
        sheetState = calcSheetState,
        onClose = { showCalcPPN.value = false },
        onConfirm = { hpp, _ ->
            barang.value = barang.value.copy(hpp = hpp)
            hppText.value = numText(hpp)
            showCalcPPN.value = false
        }
    )

    // The upgrade action closes the dialog before opening SettingScreen. Without a navigator the
    // push is skipped; a failing push is printed.
    BarangUpgradeDialog(
        visible = showUpgradeDialog.value,
        isWideScreen = isWideScreen,
        sheetState = upgradeSheetState,
        message = upgradeMessage.value,
        onUpgrade = {
            showUpgradeDialog.value = false
            try {
                navigator?.push(SettingScreen())
            } catch (e: Exception) {
                println("Cannot open SettingScreen: ${e.message}")
            }
        },
        onClose = { showUpgradeDialog.value = false }
    )

    // Variants and units change stock, so the list reloads when they close
    BarangVarianSheet(
        visible = showVarian.value,
        onDismiss = {
            showVarian.value = false
            scope.launch { loadList() }
        },
        kodeBarang = barang.value.kode,
        snackbarHostState = snackbarHostState
    )

    // Opened only from the edit-mode UNIT button, so kodeBarang is the kode of a saved item.
    // Messages go to the screen's own snackbar host.
    BarangUnitSheet(
        visible = showUnit.value,
        onDismiss = {
            showUnit.value = false
            scope.launch { loadList() }
        },
        kodeBarang = barang.value.kode,
        snackbarHostState = snackbarHostState
    )

    // The message reads the current form values. HAPUS closes the dialog first and then runs
    // delete.
    if (showDeleteConfirm.value) {
        CustomDialog(
            title = "Hapus Barang?",
            message = "Yakin ingin menghapus barang ${barang.value.kode} - ${barang.value.nama.orEmpty()}?",
            onConfirm = {
                showDeleteConfirm.value = false
                delete()
            },
            onDismiss = { showDeleteConfirm.value = false },
            confirmText = "HAPUS",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }

    // Dismissing the dialog leaves the typed name in newTypeName, so it shows again on the next
    // opening.
    if (showAddTypeDialog.value) {
        AlertDialog(
            onDismissRequest = { showAddTypeDialog.value = false },
            title = { Text("Tambah Tipe Customer") },
            text = {
                CustomInput(
                    value = newTypeName.value,
                    onValueChange = { newTypeName.value = it },
                    label = "Nama Tipe",
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = "Misal: Grosir, Member"
                )
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        if (newTypeName.value.isBlank()) {
                            // A blank name only warns, and the dialog stays open.
                            toastLevel.value = ToastLevel.Warning
                            scope.launch { snackbarHostState.showSnackbar("Nama tipe tidak boleh kosong") }
                        } else {
                            toastLevel.value = ToastLevel.Info
                            // The level is set to Info before addCustomerType runs. That call gets
                            // the holders for the name, the type list, the price map, the section
                            // flag and the dialog flag.
                            scope.launch {
                                addCustomerType(
                                    snackbarHostState, newTypeName, customerTypes, showAdditionalPrices,
                                    additionalPrices, barang, showAddTypeDialog
                                )
                            }
                        }
                    }
                ) { Text("SIMPAN") }
            },
            dismissButton = {
                TextButton(onClick = { showAddTypeDialog.value = false }) { Text("BATAL") }
            }
        )
    }
}

// The form column: identity, prices, stock, batch, customer prices, image and the actions
@Composable
private fun BarangForm(
    scope: CoroutineScope,
    currentTipeUsaha: String,
    barang: MutableState<BarangModel>,
    isEdit: MutableState<Boolean>,
    hargaText: MutableState<String>,
    hppText: MutableState<String>,
    stokAwal: MutableDoubleState,
    stokAwalText: MutableState<String>,
    lokasi: MutableState<String>,
    lokasiList: List<LokasiModel>,
    jenisList: List<JenisModel>,
    batchNoBatch: MutableState<String>,
    batchStok: MutableDoubleState,
    batchStokText: MutableState<String>,
    batchTglExpired: MutableState<String>,
    editGambarBlob: ByteArray?,
    customerTypes: List<CustomerTypeEntity>,
    additionalPrices: MutableState<Map<String, Double>>,
    showAdditionalPrices: MutableState<Boolean>,
    focusKode: FocusRequester,
    onCheckExisting: () -> Unit,
    onAddJenis: () -> Unit,
    onAddType: () -> Unit,
    onCalcHarga: () -> Unit,
    onCalcPPN: () -> Unit,
    onMultiPrice: () -> Unit,
    onVarian: () -> Unit,
    onUnit: () -> Unit,
    onSave: () -> Unit,
    onReset: () -> Unit,
    onDelete: () -> Unit
) {
    // b is a snapshot used for display. Every change copies from barang.value, so each edit builds
    // on the latest model rather than on this snapshot.
    val b = barang.value
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            text = if (isEdit.value) "Edit Barang" else "Tambah Barang Baru",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )

        // Read-only in edit mode, so a saved item's kode can't change here. IME Next runs the
        // existing-kode check.
        CustomInput(
            value = b.kode,
            onValueChange = { barang.value = barang.value.copy(kode = it) },
            label = "Kode / Barcode *",
            modifier = Modifier.fillMaxWidth().focusRequester(focusKode),
            readOnly = isEdit.value,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            keyboardActions = KeyboardActions(onNext = { onCheckExisting() }),
            placeholder = "Kode unik barang"
        )
        CustomInput(
            value = b.nama.orEmpty(),
            onValueChange = { barang.value = barang.value.copy(nama = it) },
            label = "Nama Barang *",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
            placeholder = "Nama barang"
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Options show "kode - nama", but the stored value is the jenis kode.
            CustomExposedDropdown(
                value = b.jenis.orEmpty(),
                onValueChange = { barang.value = barang.value.copy(jenis = it) },
                label = "Jenis",
                options = jenisList.map { "${it.kode} - ${it.nama.orEmpty()}" },
                optionValues = jenisList.map { it.kode },
                modifier = Modifier.weight(1f),
                placeholder = "Pilih jenis barang"
            )
            IconButton(onClick = onAddJenis) {
                Icon(Icons.Default.Add, contentDescription = "Tambah jenis")
            }
        }

        CustomInput(
            value = b.satuan.orEmpty(),
            onValueChange = { barang.value = barang.value.copy(satuan = it) },
            label = "Satuan",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "pcs, kg, box ..."
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The field keeps only digits, comma and dot. The model HPP is parsed from that
            // filtered text on each keystroke.
            CustomInput(
                value = hppText.value,
                onValueChange = {
                    hppText.value = numInput(it)
                    barang.value = barang.value.copy(hpp = parseNum(hppText.value))
                },
                label = "HPP",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                placeholder = "Harga pokok"
            )
            // Both calculators write their result into HPP through the dialogs' onConfirm in
            // BarangScreen.
            IconButton(onClick = onCalcHarga) {
                Icon(Icons.Default.Calculate, contentDescription = "Kalkulator harga")
            }
            IconButton(onClick = onCalcPPN) {
                Icon(Icons.Default.Percent, contentDescription = "Kalkulator PPN")
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Same text-and-model split as HPP. This harga is also the base price given to the
            // multi price dialog.
            CustomInput(
                value = hargaText.value,
                onValueChange = {
                    hargaText.value = numInput(it)
                    barang.value = barang.value.copy(harga = parseNum(hargaText.value))
                },
                label = "Harga Jual",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                visualTransformation = ThousandSeparatorTransformation(),
                textAlign = TextAlign.End,
                placeholder = "Harga jual per satuan"
            )
            // Multi price rows hang on a saved item
            IconButton(onClick = onMultiPrice, enabled = isEdit.value) {
                Icon(Icons.Default.PriceChange, contentDescription = "Multi harga")
            }
        }

        // Opening stock is written once, when the item is added
        if (!isEdit.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // stokAwal follows the text as its parsed number.
                CustomInput(
                    value = stokAwalText.value,
                    onValueChange = {
                        stokAwalText.value = numInput(it)
                        stokAwal.doubleValue = parseNum(stokAwalText.value)
                    },
                    label = "Stok Awal",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textAlign = TextAlign.End,
                    placeholder = "0"
                )
                // Options show "kode - nama"; the stored value is the lokasi kode.
                CustomExposedDropdown(
                    value = lokasi.value,
                    onValueChange = { lokasi.value = it },
                    label = "Lokasi",
                    options = lokasiList.map { "${it.kode} - ${it.nama.orEmpty()}" },
                    optionValues = lokasiList.map { it.kode },
                    modifier = Modifier.weight(1f),
                    placeholder = "Lokasi stok"
                )
            }
        }

        // Batch entry is for a new APOTEK item only, like the opening stock.
        if (currentTipeUsaha == "APOTEK" && !isEdit.value) {
            Text("Batch", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CustomInput(
                    value = batchNoBatch.value,
                    onValueChange = { batchNoBatch.value = it },
                    label = "No. Batch",
                    modifier = Modifier.weight(1f),
                    placeholder = "Nomor batch"
                )
                CustomInput(
                    value = batchStokText.value,
                    onValueChange = {
                        batchStokText.value = numInput(it)
                        batchStok.doubleValue = parseNum(batchStokText.value)
                    },
                    label = "Stok Batch",
                    modifier = Modifier.weight(1f),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    textAlign = TextAlign.End,
                    placeholder = "0"
                )
            }
            // Only digits and '/' are kept, and the text is capped at 10 characters, the length of
            // DD/MM/YYYY. The date itself is not checked.
            CustomInput(
                value = batchTglExpired.value,
                onValueChange = { batchTglExpired.value = it.filter { c -> c.isDigit() || c == '/' }.take(10) },
                label = "Tgl Expired (DD/MM/YYYY)",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "31/12/2026"
            )
        }

        // Prices per customer type
        HorizontalDivider()
        // The title tap and the text button toggle the same flag.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Harga per Tipe Customer",
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .weight(1f)
                    .clickable { showAdditionalPrices.value = !showAdditionalPrices.value }
            )
            TextButton(onClick = { showAdditionalPrices.value = !showAdditionalPrices.value }) {
                Text(if (showAdditionalPrices.value) "Sembunyikan" else "Tampilkan")
            }
            IconButton(onClick = onAddType) {
                Icon(Icons.Default.Add, contentDescription = "Tambah tipe customer")
            }
        }
        if (showAdditionalPrices.value) {
            // This hint shows only while the section is open.
            if (customerTypes.isEmpty()) {
                Text(
                    "Belum ada tipe customer. Tekan + untuk menambah.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Each type gets a field bound to its name in additionalPrices. Unlike HPP and harga
            // there is no raw-text holder: the field shows numText of the stored number, so a
            // stored 0 shows blank. Each keystroke stores the parsed value under the type name.
            customerTypes.forEach { type ->
                CustomInput(
                    value = numText(additionalPrices.value[type.nama]),
                    onValueChange = {
                        additionalPrices.value = additionalPrices.value + (type.nama to parseNum(it))
                    },
                    label = "Harga ${type.nama}",
                    modifier = Modifier.fillMaxWidth(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                    placeholder = "Kosong = harga jual"
                )
            }
        }

        // The image field appears only for F&B.
        if (currentTipeUsaha == "F&B") {
            HorizontalDivider()
            // Picking or typing a path only changes gambarPath in the model; nothing is written
            // until save.
            BarangImageField(
                gambarPath = b.gambarPath,
                savedBlob = editGambarBlob,
                onPathChange = { barang.value = barang.value.copy(gambarPath = it) }
            )
        }

        Spacer(modifier = Modifier.height(8.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // SIMPAN and UPDATE both call onSave. Next to it, BARU resets the form to a new item.
            CustomButton(
                text = if (isEdit.value) "UPDATE" else "SIMPAN",
                onClick = onSave,
                modifier = Modifier.weight(1f),
                icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                contentDescription = "Simpan data barang"
            )
            CustomButton(
                text = "BARU",
                onClick = onReset,
                modifier = Modifier.weight(1f),
                icon = Icons.Default.Cancel,
                containerColor = MaterialTheme.colorScheme.secondary,
                contentDescription = "Kosongkan form untuk barang baru"
            )
        }
        // Actions that need a saved kode appear only in edit mode.
        if (isEdit.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CustomButton(
                    text = "VARIAN",
                    onClick = onVarian,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.Style,
                    contentDescription = "Kelola varian barang"
                )
                CustomButton(
                    text = "UNIT",
                    onClick = onUnit,
                    modifier = Modifier.weight(1f),
                    icon = Icons.Default.QrCode,
                    contentDescription = "Kelola unit barang (per barcode)"
                )
            }
            // Only opens the confirmation dialog in BarangScreen.
            CustomButton(
                text = "HAPUS",
                onClick = onDelete,
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Delete,
                containerColor = MaterialTheme.colorScheme.error,
                contentDescription = "Hapus data barang"
            )
        }
    }
}

// Image for F&B items: a path (typed or picked) with a preview; the saved image shows until a new
// path is chosen.
@Composable
private fun BarangImageField(
    gambarPath: String?,
    savedBlob: ByteArray?,
    onPathChange: (String) -> Unit
) {
    // Recomputed when the path or the saved bytes change. A non-blank path naming an existing file
    // is read and wins; otherwise the saved blob is used, so a half-typed path keeps showing the
    // saved image. Bytes that Skia can't decode give null, and the placeholder icon shows.
    val bitmap: ImageBitmap? = remember(gambarPath, savedBlob) {
        val bytes = gambarPath?.takeIf { it.isNotBlank() }
            ?.let { java.io.File(it) }
            ?.takeIf { it.isFile }
            ?.readBytes()
            ?: savedBlob
        try {
            bytes?.let { org.jetbrains.skia.Image.makeFromEncoded(it).toComposeImageBitmap() }
        } catch (e: Exception) {
            null
        }
    }
    Text("Gambar Menu", style = MaterialTheme.typography.labelLarge, fontWeight = FontWeight.Bold)
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(modifier = Modifier.size(96.dp), contentAlignment = Alignment.Center) {
            if (bitmap != null) {
                Image(
                    bitmap = bitmap,
                    contentDescription = "Gambar barang",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            } else {
                Icon(
                    Icons.Default.Image,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            CustomInput(
                value = gambarPath.orEmpty(),
                onValueChange = onPathChange,
                label = "File Gambar",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Path file JPG/PNG"
            )
            // A cancelled chooser returns null and leaves the path unchanged.
            CustomButton(
                text = "PILIH GAMBAR",
                onClick = { pickImageFile()?.let(onPathChange) },
                modifier = Modifier.fillMaxWidth(),
                icon = Icons.Default.Image,
                contentDescription = "Pilih file gambar dari komputer"
            )
        }
    }
}

// Desktop file chooser; null when cancelled or when no display is available
private fun pickImageFile(): String? = try {
    // Opens a LOAD-mode FileDialog with no parent frame. Making it visible blocks until the user
    // closes it.
    val dialog = java.awt.FileDialog(null as java.awt.Frame?, "Pilih Gambar", java.awt.FileDialog.LOAD)
    // Accepts names ending in .jpg, .jpeg or .png in any letter case.
    dialog.setFilenameFilter { _, name ->
        name.lowercase().let { it.endsWith(".jpg") || it.endsWith(".jpeg") || it.endsWith(".png") }
    }
    dialog.isVisible = true
    // file and directory are null when the dialog is cancelled. Both are needed to build the full
    // path.
    val file = dialog.file
    val dir = dialog.directory
    if (file != null && dir != null) java.io.File(dir, file).path else null
} catch (e: Exception) {
    // For example, where no display exists creating the dialog throws, and the picker then returns
    // null.
    println("File dialog unavailable: ${e.message}")
    null
}

// Search field and the item list with stock per lokasi, variants, batches and units
@Composable
private fun BarangListSection(
    modifier: Modifier,
    searchText: MutableState<String>,
    items: List<v_BarangModel>,
    selectedKode: String?,
    currentTipeUsaha: String,
    stockMap: Map<String, List<StockPerLokasi>>,
    varianStockMap: Map<String, List<Pair<String, Double>>>,
    batchStockMap: Map<String, List<Triple<String, String, Double>>>,
    unitStockMap: Map<String, Pair<Int, Double>>,
    farmasiMap: Map<String, BarangFarmasiEntity>,
    onSelect: (v_BarangModel) -> Unit
) {
    Column(modifier = modifier) {
        CustomInput(
            value = searchText.value,
            onValueChange = { searchText.value = it },
            label = "Cari Barang",
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Kode, nama atau jenis...",
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
        )
        Spacer(modifier = Modifier.height(8.dp))
        // This is the count of the filtered items, not of all items.
        Text(
            "${items.size} barang",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        HorizontalDivider()
        if (items.isEmpty()) {
            Text(
                "Belum ada barang",
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The lazy list key comes from the item kode. When keyAt gives null, the index is used
        // instead.
        val keyAt = BarangListKeyAt({ (it as v_BarangModel).kode }, items)
        val contentTypeAt = BarangListContentTypeAt(BarangListNullKey, items)
        // weight with fill = false lets the list take only the height it needs, up to the space
        // left in the column.
        LazyColumn(modifier = Modifier.fillMaxWidth().weight(1f, fill = false)) {
            items(
                count = items.size,
                key = { index -> keyAt(index) ?: index },
                contentType = contentTypeAt
            ) { index ->
                val item = items[index]
                // Batches and the farmasi mark are passed only for APOTEK and ignored for other
                // types. units is null for an item without an entry.
                BarangListRow(
                    item = item,
                    selected = item.kode == selectedKode,
                    stocks = stockMap[item.kode].orEmpty(),
                    varians = varianStockMap[item.kode].orEmpty(),
                    batches = if (currentTipeUsaha == "APOTEK") batchStockMap[item.kode].orEmpty() else emptyList(),
                    units = unitStockMap[item.kode],
                    farmasi = if (currentTipeUsaha == "APOTEK") farmasiMap[item.kode] else null,
                    onClick = { onSelect(item) }
                )
                HorizontalDivider()
            }
        }
    }
}

@Composable
private fun BarangListRow(
    item: v_BarangModel,
    selected: Boolean,
    stocks: List<StockPerLokasi>,
    varians: List<Pair<String, Double>>,
    batches: List<Triple<String, String, Double>>,
    units: Pair<Int, Double>?,
    farmasi: BarangFarmasiEntity?,
    onClick: () -> Unit
) {
    val detailStyle = MaterialTheme.typography.bodySmall
    val detailColor = MaterialTheme.colorScheme.onSurfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 8.dp, horizontal = 4.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The title turns the primary colour for the item currently open in the form.
                Text(
                    item.nama ?: "-",
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
                )
                // A null jenis or satuan is left out of the joined line.
                Text(
                    listOfNotNull(item.kode, item.jenis, item.satuan).joinToString(" · "),
                    style = detailStyle,
                    color = detailColor,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(formatThousandSeparator(item.harga ?: 0.0), fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Inventory, contentDescription = null, modifier = Modifier.size(12.dp), tint = detailColor)
                    // The total is the sum of all per-lokasi stocks; an item with no entries shows
                    // 0.
                    Text(" ${formatThousandSeparator(stocks.sumOf { it.stok })}", style = detailStyle, color = detailColor)
                }
            }
        }
        // The per-lokasi breakdown appears only with two or more lokasi, since a single one would
        // repeat the total.
        if (stocks.size > 1) {
            Text(
                stocks.joinToString(", ") { "${it.lokasi}: ${formatThousandSeparator(it.stok)}" },
                style = detailStyle, color = detailColor, fontSize = 11.sp
            )
        }
        if (varians.isNotEmpty()) {
            Text(
                "Varian: " + varians.joinToString(", ") { "${it.first} (${formatThousandSeparator(it.second)})" },
                style = detailStyle, color = detailColor, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        if (batches.isNotEmpty()) {
            Text(
                "Batch: " + batches.joinToString(", ") { "${it.first}@${it.second} (${formatThousandSeparator(it.third)})" },
                style = detailStyle, color = detailColor, fontSize = 11.sp,
                maxLines = 2, overflow = TextOverflow.Ellipsis
            )
        }
        // The unit line shows only when the item has an entry with a count above 0.
        if (units != null && units.first > 0) {
            Text(
                "Unit: ${units.first} (stok ${formatThousandSeparator(units.second)})",
                style = detailStyle, color = detailColor, fontSize = 11.sp
            )
        }
        if (farmasi != null) {
            // APOTEK: the item has farmasi data
            Text("Obat (farmasi)", style = detailStyle, color = detailColor, fontSize = 11.sp)
        }
    }
}

/**
 * A null kode becomes an empty string, which save rejects as blank.
 */
private fun newBarangModel(kode: String?, nama: String?, hpp: Double?, satuan: String?): BarangModel =
    BarangModel(kode = kode.orEmpty(), nama = nama, hpp = hpp, satuan = satuan)

// Form text for a number: blank for 0/null, else the plain field form ("1250000,5")
private fun numText(v: Double?): String = if (v == null || v == 0.0) "" else formatInputNumber(v)

/**
 * Keeps only digits, comma and dot, so a minus sign or spaces are dropped and negative numbers
 * can't be typed.
 */
private fun numInput(s: String): String = s.filter { it.isDigit() || it == ',' || it == '.' }

/**
 * Filters first, so pasted text with other characters still parses the digits it contains.
 */
private fun parseNum(s: String): Double = numInput(s).toDoubleLocale()
