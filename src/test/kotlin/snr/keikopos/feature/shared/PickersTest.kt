/*
 * Exercises the shared picker composables, the scanner, unit-list and authorization dialogs, and
 * the paged loader behind the item picker. Each test gets its own temporary database file: open()
 * points keikopos.db.path at it, resets DatabaseHelper and builds a RepositorySwitcher over the
 * new database, and close() resets again, clears the property and deletes the file. The picker
 * tests save rows, provide the switcher through LocalRepositorySwitcher, wait for the rows to
 * render, type into the single text field, click a result and then check what the selection
 * callback received. onAllText at the bottom is the presence check used in every wait.
 */
package snr.keikopos.feature.shared

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BarangUnitEntity
import snr.keikopos.db.entities.MoPulPriceListEntity
import snr.keikopos.db.entities.StockEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.feature.tools.scanner.ScannerDialog
import snr.keikopos.models.BarangModel
import snr.keikopos.models.CustomerModel
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.SupplierModel
import snr.keikopos.models.v_BarangModel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.StockPerLokasi

/** The shared pickers find what was saved and hand back what the user chose. */
@OptIn(ExperimentalTestApi::class)
class PickersTest {
    /**
     * Set in open() for each test and dropped again in close().
     */
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher

    @BeforeTest
    fun open() {
        // A new temporary file per test keeps each test's rows apart from the others.
        dbFile = File.createTempFile("keikopos-pickers", ".db")
        System.setProperty("keikopos.db.path", dbFile.path)
        // The path property is set before the reset, and the database is read only after it, in
        // that order.
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        switcher = RepositorySwitcher(db)
    }

    @AfterTest
    fun close() {
        // Undoes open() in reverse: reset first, then clear the property, then delete the file.
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    @Test
    fun cariCustomerFindsSavedCustomersAndReturnsThePick() = runComposeUiTest {
        switcher.customerRepository.saveCustomer(CustomerModel(id = "1", kode = "C0001", nama = "Budi Santoso", telepon = "0811223344"))
        switcher.customerRepository.saveCustomer(CustomerModel(id = "2", kode = "C0002", nama = "Ani Lestari", barcode = "MBR-77"))
        var picked: CustomerModel? = null
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                CariCustomer(onItemSelect = { picked = it })
            }
        }
        // Both saved customers must be listed before any search, so the later disappearance of one
        // comes from the filter.
        waitUntil(timeoutMillis = 15_000) { onAllText("Budi Santoso") && onAllText("Ani Lestari") }

        // A scanned member card finds its customer alone
        onNode(hasSetTextAction()).performTextReplacement("MBR-77")
        // Budi vanishing while Ani stays shows that MBR-77 matched only Ani's barcode; Budi's
        // record has no barcode.
        waitUntil(timeoutMillis = 15_000) { !onAllText("Budi Santoso") && onAllText("Ani Lestari") }
        onNodeWithText("Ani Lestari").performClick()
        // The callback gets the clicked CustomerModel, checked here by its kode C0002.
        assertEquals("C0002", picked?.kode)

        // A term that matches nobody brings up the "Customer tidak ditemukan" empty state instead
        // of a list.
        onNode(hasSetTextAction()).performTextReplacement("tidak ada")
        waitUntil(timeoutMillis = 15_000) { onAllText("Customer tidak ditemukan") }
    }

    @Test
    fun cariAkunSearchesKodeAndNama() = runComposeUiTest {
        // The two accounts differ in both kode and nama, so the search can be checked against the
        // name.
        db.akunDao().upsert(AkunEntity(kodeAkun = "1111011001", nama = "Kas Besar"))
        db.akunDao().upsert(AkunEntity(kodeAkun = "6101000001", nama = "Beban Listrik"))
        var picked: Pair<String, String>? = null
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                CariAkun(onSelectAkun = { kode, nama -> picked = kode to nama })
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllText("Kas Besar") && onAllText("Beban Listrik") }
        // The lowercase "listrik" still keeps "Beban Listrik" and hides "Kas Besar", so this
        // search ignores case.
        onNode(hasSetTextAction()).performTextReplacement("listrik")
        waitUntil(timeoutMillis = 15_000) { !onAllText("Kas Besar") }
        onNodeWithText("Beban Listrik").performClick()
        // The callback takes kode and nama as separate arguments; pairing them lets one assertion
        // check both.
        assertEquals("6101000001" to "Beban Listrik", picked)
    }

    @Test
    fun scannerDialogSendsTheTrimmedCodeOnly() = runComposeUiTest {
        var result: String? = null
        var dismissed = false
        // No database or switcher is provided, since the dialog only reports through its two
        // callbacks.
        setContent { ScannerDialog(onDismiss = { dismissed = true }, onResult = { result = it }) }

        // A blank code is never sent
        onNodeWithText("OK").performClick()
        assertNull(result)

        // The spaces around the code are stripped, so "  8991234567  " reaches onResult as
        // "8991234567".
        onNode(hasSetTextAction()).performTextReplacement("  8991234567  ")
        onNodeWithText("OK").performClick()
        assertEquals("8991234567", result)

        // Batal goes through onDismiss, a separate path from onResult.
        onNodeWithText("Batal").performClick()
        assertTrue(dismissed)
    }

    @Test
    fun cariBarangLoaderFiltersPagesAndFillsStock() = runBlocking {
        val repo = switcher.barangRepository
        // 23 BARANG_JADI items B001 to B023 plus one BAHAN_BAKU item make 24 rows, and only B001
        // gets a stock row, 7.0 at TK.
        repeat(23) { i ->
            val kode = "B%03d".format(i + 1)
            repo.saveBarang(BarangModel(id = kode, kode = kode, nama = "Kopi $i", harga = 10_000.0, tipeProduk = "BARANG_JADI"))
        }
        repo.saveBarang(BarangModel(id = "BB01", kode = "BB01", nama = "Biji Kopi Mentah", tipeProduk = "BAHAN_BAKU"))
        db.stockDao().upsert(StockEntity(id = "B001@TK", kode = "B001", lokasi = "TK", stok = 7.0))

        val page = mutableIntStateOf(1)
        val total = mutableIntStateOf(0)
        val pages = mutableIntStateOf(1)
        val list = mutableStateOf(listOf<v_BarangModel>())
        val stock = mutableStateOf(mapOf<String, List<StockPerLokasi>>())
        val tipes = mutableListOf("Semua")
        val term = mutableStateOf("")
        val category = mutableStateOf("Semua")
        // The leading 20 is the page size, as the 20-row first page and 2 pages for 24 rows show;
        // the other fresh states passed here are never read back.
        suspend fun load(exclude: List<String> = emptyList()) = loadPagedData(
            20, repo, null, mutableStateOf(false), page, stock, mutableStateOf(emptyMap()),
            mutableStateOf(emptyMap()), mutableStateOf(emptyMap()), mutableStateOf(emptyMap()),
            tipes, term, exclude, category, total, pages, list, mutableIntStateOf(-1)
        )

        load()
        // 24 rows at 20 per page gives 2 pages, the first holding 20.
        assertEquals(24, total.intValue)
        assertEquals(2, pages.intValue)
        assertEquals(20, list.value.size)
        // tipes is the list the loader fills in place: "Semua" first, then each tipe in the order
        // asserted.
        assertEquals(listOf("Semua", "BAHAN_BAKU", "BARANG_JADI"), tipes)
        // Only B001 has stock, so its entry holds a single location with 7.0.
        assertEquals(7.0, stock.value["B001"]?.single()?.stok)

        page.intValue = 2
        load()
        // Page 2 holds the rest, 24 − 20 = 4 rows.
        assertEquals(4, list.value.size)

        // Excluded tipes leave the list and the chips
        page.intValue = 1
        load(exclude = listOf("BAHAN_BAKU"))
        // Excluding the one BAHAN_BAKU item leaves 24 − 1 = 23 rows.
        assertEquals(23, total.intValue)
        assertEquals(listOf("Semua", "BARANG_JADI"), tipes)

        // exclude goes back to empty because load() uses its default, and the lowercase "mentah"
        // matches only "Biji Kopi Mentah".
        term.value = "mentah"
        load()
        assertEquals(listOf("BB01"), list.value.map { it.kode })

        term.value = ""
        // With the term cleared, only the category filters, and BAHAN_BAKU holds just BB01.
        category.value = "BAHAN_BAKU"
        load()
        assertEquals(1, total.intValue)
    }

    @Test
    fun cariBarangFindsSavedItemsAndReturnsThePick() = runComposeUiTest {
        // Only K1 carries a barcode, so searching 899100 should leave it alone in the list.
        switcher.barangRepository.saveBarang(BarangModel(id = "K1", kode = "K1", nama = "Kopi Susu", harga = 12_000.0, barcode = "899100"))
        switcher.barangRepository.saveBarang(BarangModel(id = "T1", kode = "T1", nama = "Teh Manis", harga = 8_000.0))
        var picked: v_BarangModel? = null
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                CariBarang(onItemClick = { picked = it })
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllText("Kopi Susu") && onAllText("Teh Manis") }
        // The barcode finds its item
        onNode(hasSetTextAction()).performTextReplacement("899100")
        // Teh Manis must vanish while Kopi Susu stays.
        waitUntil(timeoutMillis = 15_000) { !onAllText("Teh Manis") && onAllText("Kopi Susu") }
        onNodeWithText("Kopi Susu").performClick()
        // The callback receives a v_BarangModel rather than the saved BarangModel, so kode is
        // compared.
        assertEquals("K1", picked?.kode)
    }

    @Test
    fun cariSupplierFindsSavedSuppliers() = runComposeUiTest {
        // Rows read "kode - nama - telepon", and the telepon part is left out when it is absent,
        // as the S002 label shows.
        switcher.supplierRepository.saveSupplier(SupplierModel(kode = "S001", nama = "PT Sumber Makmur", telepon = "021555"))
        switcher.supplierRepository.saveSupplier(SupplierModel(kode = "S002", nama = "CV Abadi"))
        var picked: SupplierModel? = null
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                CariSupplier(onItemClick = { picked = it })
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllText("S001 - PT Sumber Makmur - 021555") && onAllText("S002 - CV Abadi") }
        // The lowercase "abadi" matches "CV Abadi" and drops the other supplier.
        onNode(hasSetTextAction()).performTextReplacement("abadi")
        waitUntil(timeoutMillis = 15_000) { !onAllText("S001 - PT Sumber Makmur - 021555") }
        onNodeWithText("S002 - CV Abadi").performClick()
        assertEquals("S002", picked?.kode)
    }

    @Test
    fun unitListSheetPicksOneOrSeveralUnits() = runComposeUiTest {
        // Two units of the same item HP1, told apart only by barcode.
        val units = listOf(
            BarangUnitEntity(id = "U1", kodeBarang = "HP1", barcode = "IMEI-111", stok = 1.0),
            BarangUnitEntity(id = "U2", kodeBarang = "HP1", barcode = "IMEI-222", stok = 1.0),
        )
        var single: BarangUnitEntity? = null
        var several: List<BarangUnitEntity>? = null
        // multi is Compose state, so setting it later recomposes the sheet in multi-select mode;
        // waitForIdle lets that settle before the next click.
        var multi by mutableStateOf(false)
        setContent {
            UnitListSheet(
                visible = true, onDismiss = {}, unitList = units, onSelect = { single = it },
                onMultiSelect = { several = it }, multiSelect = multi, barangNama = "HP Murah"
            )
        }
        // In single mode, tapping a barcode row sends that unit to onSelect at once.
        onNodeWithText("IMEI-222").performClick()
        assertEquals("U2", single?.id)

        multi = true
        waitForIdle()
        onNodeWithText("Pilih Semua").performClick()
        // The button label carries the selected count, 2 after "Pilih Semua", and onMultiSelect
        // gets the units in list order U1, U2.
        onNodeWithText("TAMBAH 2 UNIT KE CART").performClick()
        assertEquals(listOf("U1", "U2"), several?.map { it.id })
    }

    @Test
    fun cariMopulPriceFiltersByTipeAndOperator() = runComposeUiTest {
        // Two pulsa rows and one pln row; the labels read "OPERATOR nominal (kode) - Rp harga"
        // with dot thousands separators, so 10_700.0 shows as "Rp 10.700".
        db.moPulPriceListDao().upsertAll(listOf(
            MoPulPriceListEntity(kode = "HTELKOMSEL10", tipe = "pulsa", operator = "TELKOMSEL", nominal = "10000", harga = 10_500.0),
            MoPulPriceListEntity(kode = "HXL10", tipe = "pulsa", operator = "XL", nominal = "10000", harga = 10_700.0),
            MoPulPriceListEntity(kode = "PLN20", tipe = "pln", operator = "PLN", nominal = "20000", harga = 20_800.0),
        ))
        var picked: MoPulPricelistModel? = null
        setContent {
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher) {
                CariMopulPrice(onItemClick = { picked = it })
            }
        }
        waitUntil(timeoutMillis = 15_000) { onAllText("XL 10000 (HXL10) - Rp 10.700") }
        // The "Pln" chip filters by tipe, which removes the XL pulsa row.
        onNodeWithText("Pln").performClick()
        waitUntil(timeoutMillis = 15_000) { !onAllText("XL 10000 (HXL10) - Rp 10.700") }
        onNodeWithText("PLN 20000 (PLN20) - Rp 20.800").performClick()
        assertEquals("PLN20", picked?.kode)
    }

    @Test
    fun authorizationDialogPassesUserPasswordAndConfirm() = runComposeUiTest {
        val spv = UserEntity(id = "2", userId = "spv", userName = "Supervisor", level = "SPV")
        // The dialog does not own its state; each callback writes into this AuthState through
        // copy, and the recomposed dialog shows the result.
        var state by mutableStateOf(AuthState(isAuthVisible = true, authUsers = listOf(spv), selectedAuthUser = spv))
        var confirmed = false
        setContent {
            AuthorizationDialog(
                authState = state,
                onUserSelected = { state = state.copy(selectedAuthUser = it) },
                onPasswordChange = { state = state.copy(authPasswordInput = it) },
                onConfirm = { confirmed = true },
                onDismiss = { state = state.copy(isAuthVisible = false) }
            )
        }
        onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("rahasia")
        // onPasswordChange writes the typed text straight into the state, which is read back here.
        assertEquals("rahasia", state.authPasswordInput)
        // The error is set from outside, which checks that the dialog shows an authErrorMessage
        // the caller supplies.
        state = state.copy(authErrorMessage = "Password salah")
        waitUntil(timeoutMillis = 15_000) { onAllText("Password salah") }
        onNodeWithText("Konfirmasi").performClick()
        // onConfirm still fires while an error message is on screen.
        assertTrue(confirmed)
        onNodeWithText("Batal").performClick()
        // Batal calls onDismiss, which sets isAuthVisible to false, and the "Otorisasi Dibutuhkan"
        // title then leaves the tree.
        waitUntil(timeoutMillis = 15_000) { !onAllText("Otorisasi Dibutuhkan") }
    }

    @Test
    fun unitLabelFollowsTheBusinessType() {
        // The business type picks the label: ELEKTRONIK gives "Serial" and RETAIL gives "Unit".
        assertEquals("Serial", UnitLabelHelper.getUnitLabel("ELEKTRONIK"))
        assertEquals("Unit", UnitLabelHelper.getUnitLabel("RETAIL"))
    }

    /**
     * Returns a Boolean instead of failing when no node or several nodes match, which suits
     * waitUntil conditions and negated checks.
     */
    private fun androidx.compose.ui.test.ComposeUiTest.onAllText(text: String): Boolean =
        onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()
}
