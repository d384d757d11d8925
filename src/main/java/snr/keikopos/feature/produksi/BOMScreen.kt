/*
 * Lets an operator build a bill of materials for each product: a product pane to search and pick
 * from, and a detail pane listing the chosen product's lines. loadData reads all items, the lokasi
 * codes and the per-product line counts. Picking a product goes through loadBOM, which fills
 * bomItems and the variant-name cache in a launched coroutine. The add form in a sheet builds a
 * line without id or product. saveLine checks it, stores it under the selected product, then
 * refreshes the counts and reloads the lines. Deletion goes through a confirmation dialog to
 * deleteLine, which soft-deletes the line and reloads the same way.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.produksi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BarangVarianEntity
import snr.keikopos.db.entities.BillOfMaterialsEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.BarangModel
import snr.keikopos.models.toModel
import snr.keikopos.util.BackHandler

/** Empty lokasi on a BOM line: the SPK's own lokasi is used when materials are taken. */
private const val LOKASI_DEFAULT_LABEL = "\u2014 Default (ikuti SPK)"

/**
 * Bill of materials per product: the products on the left (with their number of lines), the
 * selected product's materials on the right. A line names the material (and its variant), the
 * qty per one product, the unit, an optional lokasi and the process step. KOMPONEN lines are
 * sold as separate cart lines at the cashier; BAHAN lines are used up by an SPK. Deleting a line
 * marks it deleted after a confirmation.
 */
@Composable
fun BOMScreen(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    val sessionManager = LocalSessionManager.current
    val repositorySwitcher = LocalRepositorySwitcher.current
    val isWideScreen by AppState.isWideScreenState()
    // Labels depend on the company's tipeUsaha; with no current company, null is passed through.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)

    BackHandler(onBack = { onBack() })

    // BOM lines, items and variants are read through the database DAOs directly; only the lokasi
    // list comes from the repository switcher.
    val db = remember { DatabaseHelper.database }
    val bomDao = remember(db) { db.billOfMaterialsDao() }

    val allBarang = remember { mutableStateOf(emptyList<BarangModel>()) }
    val lokasiList = remember { mutableStateOf(emptyList<String>()) }
    val searchProduk = remember { mutableStateOf("") }
    val selectedProduk = remember { mutableStateOf<BarangModel?>(null) }
    // Keyed by product kode; refreshCounts keeps only products with at least one line.
    val bomProdukCount = remember { mutableStateOf(emptyMap<String, Int>()) }
    val bomItems = remember { mutableStateOf(emptyList<BillOfMaterialsEntity>()) }
    // Variant id to its display label, rebuilt by each loadBOM for the materials of the loaded
    // lines.
    val varianNamaCache = remember { mutableStateOf(emptyMap<String, String>()) }
    // A non-null value means the delete dialog is open for that line; setting it back to null
    // closes the dialog.
    val showDeleteBomItem = remember { mutableStateOf<BillOfMaterialsEntity?>(null) }
    val showForm = remember { mutableStateOf(false) }

    // Rebuilt only when allBarang changes; maps each kode to its nama, or "" when nama is null,
    // for the row and dialog texts.
    val namaBahanCache = remember(allBarang.value) { allBarang.value.associate { it.kode to (it.nama ?: "") } }

    // Number of BOM lines per product, for the badges of the product list.
    val refreshCounts: () -> Unit = {
        bomProdukCount.value = allBarang.value.associate { it.kode to bomDao.selectByProduk(it.kode).size }.filterValues { it > 0 }
    }

    // Takes the scope to launch in and returns at once, so callers do not wait for the lines to
    // appear. Errors show a danger toast with the BOM label.
    val loadBOM: (BarangModel, CoroutineScope) -> Unit = { produk, launchScope ->
        launchScope.launch {
            try {
                // Ordered by process step, then material code; for example step 1 "B02", step 1
                // "A01" and step 2 "A00" come out as A01, B02, A00.
                val rows = bomDao.selectByProduk(produk.kode)
                    .sortedWith(compareBy({ it.urutanProses }, { it.kodeBahan }))
                // Variant names of the materials used, e.g. "Merah / XL".
                val varianDao = db.barangVarianDao()
                // Every variant of each distinct material is looked up, not only the variants the
                // lines name, and keyed by variant id.
                varianNamaCache.value = rows.map { it.kodeBahan }.distinct()
                    .flatMap { varianDao.selectByBarang(it) }
                    .associate { it.id to varianLabel(it) }
                // Set after the cache, so the rows drawn for the new lines find their variant
                // names.
                bomItems.value = rows
            } catch (e: Exception) {
                toastLevel.value = ToastLevel.Danger
                snackbarHostState.showSnackbar("Gagal memuat ${labels.bom}: ${e.message}")
            }
        }
    }

    // Failures are only printed, so the screen keeps its previous lists and shows no toast.
    val loadData: suspend () -> Unit = {
        try {
            // Sorted by nama, falling back to kode for items without a name.
            allBarang.value = db.barangDao().selectAll().map { it.toModel() }.sortedBy { it.nama ?: it.kode }
            lokasiList.value = repositorySwitcher.lokasiRepository.getLokasiList().map { it.kode }
            // Counts depend on allBarang, so they are refreshed only after the new item list is
            // set.
            refreshCounts()
        } catch (e: Exception) {
            println("Error loading BOM: ${e.message}")
        }
    }

    // Finished and semi-finished goods first; with none marked, every item may carry a BOM.
    val produkList = remember(allBarang.value, searchProduk.value) {
        // Only items marked BARANG_JADI are offered as products; if no item carries that mark,
        // every item is offered instead.
        val jadi = allBarang.value.filter { it.tipeProduk == "BARANG_JADI" }
        val base = jadi.ifEmpty { allBarang.value }
        val q = searchProduk.value.trim()
        // A blank query keeps every product; otherwise the kode or nama must contain it, ignoring
        // case.
        base.filter { q.isEmpty() || it.kode.contains(q, ignoreCase = true) || it.nama?.contains(q, ignoreCase = true) == true }
    }

    // Returns true only when the line was stored, so the caller closes the form on success and
    // leaves it open with the user's input after a warning or error.
    val saveLine: suspend (BillOfMaterialsEntity) -> Boolean = save@{ line ->
        val produk = selectedProduk.value
        val warn: suspend (String) -> Unit = {
            toastLevel.value = ToastLevel.Warning
            snackbarHostState.showSnackbar(it)
        }
        when {
            produk == null -> { warn("Pilih produk dulu"); return@save false }
            line.kodeBahan.isBlank() -> { warn("Bahan harus dipilih"); return@save false }
            // A product may not list itself as a material.
            line.kodeBahan == produk.kode -> { warn("Bahan tidak boleh sama dengan produknya"); return@save false }
            // Also catches unparsable qty text, which the form turns into 0.0.
            line.qty <= 0.0 -> { warn("Qty harus lebih dari 0"); return@save false }
            // A material may appear once per variant and process step in the loaded lines; a null
            // varianId equals another null, so two "Semua varian" lines of one material in one
            // step are refused.
            bomItems.value.any { it.kodeBahan == line.kodeBahan && it.varianId == line.varianId && it.urutanProses == line.urutanProses } -> {
                warn("Bahan ini sudah ada di proses ${line.urutanProses}")
                return@save false
            }
        }
        try {
            // Each save gets a fresh UUID, so the upsert stores a new line; kodeProduk is added
            // here from the selected product, which cannot be null at this point because that case
            // returned above.
            bomDao.upsert(line.copy(id = UUID.randomUUID().toString(), kodeProduk = produk!!.kode))
            refreshCounts()
            // Launches the reload and moves on; the toast below may show before the list is
            // refreshed.
            loadBOM(produk, scope)
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Bahan ditambahkan ke ${labels.bom} ${produk.nama ?: produk.kode}") }
            true
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Save: ${e.message}")
            false
        }
    }

    // Uses the selected product for the reload; when none is selected, only the counts are
    // refreshed.
    val deleteLine: suspend (BillOfMaterialsEntity) -> Unit = { line ->
        try {
            // Marks the line deleted by id; it is not removed from the table.
            bomDao.softDelete(line.id)
            refreshCounts()
            selectedProduk.value?.let { loadBOM(it, scope) }
            toastLevel.value = ToastLevel.Success
            scope.launch { snackbarHostState.showSnackbar("Bahan ${line.kodeBahan} dihapus") }
        } catch (e: Exception) {
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar("Error Delete: ${e.message}")
        }
    }

    // Loads the items, lokasi list and counts once when the screen enters composition.
    LaunchedEffect(Unit) { loadData() }

    // The form leaves composition when showForm turns false, so its fields and this sheet state
    // start fresh each time it opens.
    if (showForm.value) {
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showForm.value = false },
            sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
            isWideScreen = isWideScreen,
            widthFraction = if (isWideScreen) 0.45f else 0.95f
        ) {
            // onSave launches saveLine and closes the sheet only when it returns true.
            BomBahanForm(
                produk = selectedProduk.value,
                allBarang = allBarang.value,
                lokasiList = lokasiList.value,
                onCancel = { showForm.value = false },
                onSave = { line -> scope.launch { if (saveLine(line)) showForm.value = false } }
            )
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && (event.key == Key.Escape || event.key == Key.Back)) {
                    onBack()
                    true
                } else false
            }
    ) {
        CommonTopAppBar(
            title = labels.bom,
            subtitle = "Komposisi bahan untuk produk jadi",
            onBack = onBack,
            actions = ComposableSingletonsBOMScreen.topBarActions
        )
        CommonSurfaceCard(modifier = Modifier.fillMaxSize()) {
            Box(modifier = Modifier.fillMaxSize()) {
                // Both panes are built as lambdas taking a Modifier so the wide and narrow layouts
                // below can place the same content with different weights.
                val produkPane: @Composable (Modifier) -> Unit = { modifier ->
                    Column(modifier = modifier) {
                        CustomInput(
                            value = searchProduk.value,
                            onValueChange = { searchProduk.value = it },
                            label = "Cari Produk",
                            modifier = Modifier.fillMaxWidth(),
                            placeholder = "Kode atau nama...",
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) }
                        )
                        // The product list gets loadBOM, the scope and selectedProduk, so loading
                        // lines for the chosen product goes through the same loader as saves and
                        // deletes.
                        BomListItem(produkList, scope, loadBOM, selectedProduk, bomProdukCount)
                    }
                }
                val detailPane: @Composable (Modifier) -> Unit = { modifier ->
                    Column(modifier = modifier) {
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            verticalAlignment = Alignment.CenterVertically,
                            horizontalArrangement = Arrangement.SpaceBetween
                        ) {
                            Text(
                                text = selectedProduk.value?.let { "${labels.bom}: ${it.nama ?: it.kode}" } ?: "Pilih produk di daftar",
                                style = MaterialTheme.typography.titleMedium,
                                fontWeight = FontWeight.Bold,
                                color = MaterialTheme.colorScheme.primary,
                                modifier = Modifier.weight(1f)
                            )
                            // With no product selected it only shows a warning; saveLine checks
                            // this again when the form is saved.
                            CustomButton(
                                text = "TAMBAH BAHAN",
                                onClick = {
                                    if (selectedProduk.value == null) {
                                        scope.launch {
                                            toastLevel.value = ToastLevel.Warning
                                            snackbarHostState.showSnackbar("Pilih produk dulu")
                                        }
                                    } else showForm.value = true
                                },
                                icon = Icons.Default.Add,
                                contentDescription = "Tambah bahan ke ${labels.bom}"
                            )
                        }
                        Spacer(Modifier.height(8.dp))
                        // Columns in the order BomItemContent draws them.
                        Row(
                            modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                            horizontalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            Text("No", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(28.dp))
                            Text("Bahan", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                            Text("Qty", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(100.dp), textAlign = TextAlign.End)
                            Text("Lokasi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(60.dp))
                            Text("Aksi", fontSize = 12.sp, fontWeight = FontWeight.Bold, modifier = Modifier.width(38.dp), textAlign = TextAlign.Center)
                        }
                        HorizontalDivider()
                        val rows = bomItems.value
                        // Called during composition with the current rows and caches; the returned
                        // row builder is then called for each index with the LazyItemScope.
                        val rowContent = BomItemContent(rows, namaBahanCache, varianNamaCache.value, showDeleteBomItem)
                        LazyColumn(modifier = Modifier.fillMaxSize()) {
                            // Keys are the line ids, which must be unique within the list.
                            items(count = rows.size, key = { rows[it].id }) { index -> rowContent(this, index) }
                            // The placeholder appears only when a product is selected but has no
                            // lines; with nothing selected the header text asks for a selection
                            // instead.
                            if (rows.isEmpty() && selectedProduk.value != null) {
                                item {
                                    Text(
                                        "Belum ada bahan",
                                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                                        textAlign = TextAlign.Center,
                                        modifier = Modifier.fillMaxWidth().padding(24.dp)
                                    )
                                }
                            }
                        }
                    }
                }
                // Wide screens place the panes side by side at 0.35 and 0.65; narrow ones stack
                // them at 0.4 and 0.6 of the height.
                if (isWideScreen) {
                    Row(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                        produkPane(Modifier.weight(0.35f).fillMaxHeight())
                        Spacer(Modifier.width(24.dp))
                        detailPane(Modifier.weight(0.65f).fillMaxHeight())
                    }
                } else {
                    Column(modifier = Modifier.fillMaxSize().padding(16.dp)) {
                        produkPane(Modifier.weight(0.4f).fillMaxWidth())
                        Spacer(Modifier.height(16.dp))
                        detailPane(Modifier.weight(0.6f).fillMaxWidth())
                    }
                }
                SnackbarHost(
                    hostState = snackbarHostState,
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
                ) { data -> CustomToastSnackbar(data, toastLevel.value) }
            }
        }
    }

    // Holding the line in state lets the message name its material; the dialog closes as soon as
    // the delete is launched.
    showDeleteBomItem.value?.let { line ->
        CustomDialog(
            title = "Hapus Bahan?",
            message = "Hapus ${line.kodeBahan} ${namaBahanCache[line.kodeBahan] ?: ""} dari ${labels.bom}?",
            onConfirm = {
                scope.launch { deleteLine(line) }
                showDeleteBomItem.value = null
            },
            onDismiss = { showDeleteBomItem.value = null },
            confirmText = "HAPUS",
            dismissText = "BATAL",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}

// "Merah / XL" from the filled variant values.
private fun varianLabel(v: BarangVarianEntity): String =
    listOfNotNull(v.nilai1, v.nilai2, v.nilai3).filter { it.isNotBlank() }.joinToString(" / ").ifEmpty { v.id }

/** Form of one BOM line; onSave receives the line without id and product (the screen adds them). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun BomBahanForm(
    produk: BarangModel?,
    allBarang: List<BarangModel>,
    lokasiList: List<String>,
    onCancel: () -> Unit,
    onSave: (BillOfMaterialsEntity) -> Unit
) {
    // All fields start at their defaults each time the sheet opens: qty 1, step 1, type BAHAN, no
    // variant and the default lokasi.
    val db = remember { DatabaseHelper.database }
    var kodeBahan by remember { mutableStateOf("") }
    var varianId by remember { mutableStateOf<String?>(null) }
    var qty by remember { mutableStateOf("1") }
    var satuan by remember { mutableStateOf("") }
    var lokasi by remember { mutableStateOf<String?>(null) }
    var urutan by remember { mutableStateOf("1") }
    var tipeBom by remember { mutableStateOf("BAHAN") }
    var varianList by remember { mutableStateOf(emptyList<BarangVarianEntity>()) }

    // Raw materials first, then the rest; the product itself is not offered.
    val bahanOptions = remember(allBarang, produk) {
        // sortedBy is stable, so raw materials move to the top while each group keeps the name
        // order of allBarang.
        allBarang.filter { it.kode != produk?.kode }
            .sortedBy { if (it.tipeProduk == "BAHAN_BAKU") 0 else 1 }
    }
    // Built in the same order as bahanOptions, so a label's index in this list is also its item's
    // index there.
    val bahanLabels = bahanOptions.map { "${it.kode} - ${it.nama ?: ""}" }

    // Re-runs on every material change, loading the variants that are not marked deleted; a lookup
    // failure just leaves the variant list empty.
    LaunchedEffect(kodeBahan) {
        varianList = if (kodeBahan.isBlank()) emptyList() else try {
            db.barangVarianDao().selectByBarang(kodeBahan).filter { it.isDeleted == 0 }
        } catch (e: Exception) {
            emptyList()
        }
        // Any earlier variant choice belonged to the previous material, so it is cleared.
        varianId = null
    }

    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            "Tambah Bahan${produk?.let { " - ${it.nama ?: it.kode}" } ?: ""}",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        // The chosen label is mapped back by its index; a label not in the list gives index -1, so
        // kodeBahan becomes "". Picking a material also overwrites satuan with that item's unit.
        CustomExposedDropdown(
            value = bahanOptions.firstOrNull { it.kode == kodeBahan }?.let { "${it.kode} - ${it.nama ?: ""}" } ?: "",
            label = "Bahan",
            options = bahanLabels,
            onValueChange = { label ->
                val picked = bahanOptions.getOrNull(bahanLabels.indexOf(label))
                kodeBahan = picked?.kode ?: ""
                satuan = picked?.satuan ?: ""
            },
            modifier = Modifier.fillMaxWidth()
        )
        // The variant picker is shown only when the chosen material has variants.
        if (varianList.isNotEmpty()) {
            // "Semua varian" sits at index 0, so the picked index minus one addresses varianList;
            // picking it gives getOrNull(-1), which is null, meaning no variant.
            val varianLabels = listOf("Semua varian") + varianList.map { varianLabel(it) }
            CustomExposedDropdown(
                value = varianList.firstOrNull { it.id == varianId }?.let { varianLabel(it) } ?: "Semua varian",
                label = "Varian",
                options = varianLabels,
                onValueChange = { label -> varianId = varianList.getOrNull(varianLabels.indexOf(label) - 1)?.id },
                modifier = Modifier.fillMaxWidth()
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Only digits, dots and commas are kept while typing; for example "1,5 kg" becomes
            // "1,5".
            CustomInput(
                value = qty,
                onValueChange = { text -> qty = text.filter { it.isDigit() || it == '.' || it == ',' } },
                label = "Qty",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                placeholder = "Per 1 produk"
            )
            // Prefilled from the chosen material but free to edit; a blank value is saved as null.
            CustomInput(
                value = satuan,
                onValueChange = { satuan = it },
                label = "Satuan",
                modifier = Modifier.weight(1f),
                placeholder = "pcs, gr, ml..."
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            LokasiDropdown(lokasi, lokasiList, { lokasi = it }, Modifier.weight(1f))
            CustomInput(
                value = urutan,
                onValueChange = { text -> urutan = text.filter { it.isDigit() }.take(3) },
                label = "Urutan Proses",
                modifier = Modifier.weight(1f),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        }
        CustomExposedDropdown(
            value = tipeBom,
            label = "Tipe",
            options = listOf("BAHAN", "KOMPONEN"),
            onValueChange = { tipeBom = it },
            modifier = Modifier.fillMaxWidth()
        )
        Text(
            if (tipeBom == "KOMPONEN") "KOMPONEN: saat dijual, produk dipecah menjadi komponennya di kasir."
            else "BAHAN: dipakai (mengurangi stok) saat SPK dimulai.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(Modifier.height(8.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The comma is read as a decimal point, so "1,5" saves as 1.5 while "1.2.3" fails to
            // parse and becomes 0.0, which saveLine rejects. An empty step saves as 1.
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    onSave(
                        BillOfMaterialsEntity(
                            kodeBahan = kodeBahan,
                            varianId = varianId,
                            qty = qty.replace(',', '.').toDoubleOrNull() ?: 0.0,
                            satuan = satuan.trim().ifBlank { null },
                            lokasi = lokasi,
                            urutanProses = urutan.toIntOrNull() ?: 1,
                            tipeBom = tipeBom
                        )
                    )
                },
                modifier = Modifier.weight(1f),
                icon = Icons.Outlined.CheckCircle
            )
            // Closes the sheet without saving; the entered fields are dropped with the form.
            CustomOutlinedButton(text = "BATAL", onClick = onCancel, modifier = Modifier.weight(1f), icon = Icons.Default.Cancel)
        }
    }
}

// Lokasi of a BOM line; the first option (null) follows the SPK.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LokasiDropdown(
    value: String?,
    lokasiList: List<String>,
    onValueChange: (String?) -> Unit,
    modifier: Modifier = Modifier
) {
    // Kept here, so each dropdown opens and closes on its own.
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }, modifier = modifier) {
        // Read-only and anchored as the menu's non-editable anchor, so tapping it only toggles the
        // menu; a null value shows the default label.
        CustomInput(
            value = value ?: LOKASI_DEFAULT_LABEL,
            onValueChange = {},
            label = "Lokasi",
            readOnly = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable, true),
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) }
        )
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The first entry sends null, meaning the line keeps no lokasi of its own.
            DropdownMenuItem(
                text = ComposableSingletonsBOMScreen.defaultOptionText,
                onClick = { onValueChange(null); expanded = false }
            )
            // Each lokasi code becomes an entry that sets that code and closes the menu.
            lokasiList.forEach { kode ->
                DropdownMenuItem(text = { Text(kode) }, onClick = { onValueChange(kode); expanded = false })
            }
        }
    }
}
