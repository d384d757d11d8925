/*
 * Each test points DatabaseHelper at a new temporary database file through system properties,
 * builds a RepositorySwitcher on it, and sets the SessionManager singleton to an admin on the
 * Enterprise plan; close resets the helper and deletes the file. Screens run inside a Voyager
 * Navigator under the switcher and session composition locals. The tests drive fields by label and
 * buttons by text, then check results by polling repositories or DAOs, because saves complete
 * after the click returns. Some tests swap between two screens with a state flag in the same
 * content. The connected-account test skips the UI and calls the view model directly.
 */
package snr.keikopos.feature.master

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.BarangEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountViewModel
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.models.LokasiModel
import snr.keikopos.shared.repository.RepositorySwitcher

/** The master screens: each saves two records, edits one, deletes one and names a missing field. */
@OptIn(ExperimentalTestApi::class)
class MasterScreensTest {
    /**
     * All four are assigned in open before every test and replaced for the next one, so nothing
     * carries over between tests through these fields.
     */
    private lateinit var dbFile: File
    private lateinit var db: KeikoDatabase
    private lateinit var switcher: RepositorySwitcher
    private lateinit var sm: SessionManager

    @BeforeTest
    fun open() {
        dbFile = File.createTempFile("keikopos-master", ".db")
        // The path and settings properties are set before reset and before the database is read.
        // That way the database opened here, and used by every repository below, is this test's
        // temporary file.
        System.setProperty("keikopos.db.path", dbFile.path)
        System.setProperty("keikopos.settings.node", "snr.keikopos.test.master")
        DatabaseHelper.reset()
        db = DatabaseHelper.database
        // The same switcher is handed to the screens in show and queried by the assertions, so UI
        // writes and checks hit one set of repositories.
        switcher = RepositorySwitcher(db)
        sm = SessionManager.getInstance()
        sm.userId = "admin"
        // Enterprise lifts the location limit that the Lokasi test exercises; that test sets the
        // Small plan on its own and switches back.
        sm.level = "ADMIN"
        sm.muType = "Enterprise"
    }

    @AfterTest
    fun close() {
        // The helper is reset before the file is deleted, and the path property is cleared so a
        // later test does not find this file's path.
        DatabaseHelper.reset()
        System.clearProperty("keikopos.db.path")
        dbFile.delete()
    }

    /**
     * Wraps a composable lambda as a Voyager Screen so it can be the root of a Navigator, giving
     * screens that read the navigator one to find.
     */
    private class TestScreen(val body: @Composable () -> Unit) : Screen {
        @Composable
        override fun Content() = body()
    }

    private fun ComposeUiTest.show(content: @Composable () -> Unit) {
        setContent {
            // The switcher and session provided here are the exact objects the assertions read.
            CompositionLocalProvider(LocalRepositorySwitcher provides switcher, LocalSessionManager provides sm) {
                Navigator(TestScreen(content))
            }
        }
    }

    /**
     * performTextReplacement replaces the whole content, so typing into a field again after a save
     * overwrites it instead of appending. Passing "" clears the field, as the Perusahaan test
     * does.
     */
    private fun ComposeUiTest.type(label: String, text: String) =
        onNode(hasSetTextAction() and hasText(label)).performTextReplacement(text)

    /**
     * Matches by substring, so a message that contains the phrase within longer text still counts;
     * the wait times out after 15 seconds.
     */
    private fun ComposeUiTest.waitText(text: String) =
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    // Form buttons may sit below the fold of a scrolling form.
    private fun ComposeUiTest.click(text: String) {
        // Looks up a single node, so this fails if the text appears on more than one node; callers
        // use onAllNodesWithText for texts that repeat.
        val node = onNodeWithText(text)
        try {
            // performScrollTo throws AssertionError when the node has no scrollable ancestor; that
            // case is swallowed and the click still happens.
            node.performScrollTo()
        } catch (_: AssertionError) {
            // not inside a scrolling container
        }
        node.performClick()
    }

    private fun ComposeUiTest.waitFor(check: () -> Boolean) = waitUntil(timeoutMillis = 15_000) { check() }

    // Confirms the delete dialog (its button is the last "HAPUS" on screen).
    private fun ComposeUiTest.confirmDelete(buttonText: String = "HAPUS") {
        // The first press opens the confirmation dialog, which brings a second "HAPUS" node on
        // screen.
        click(buttonText)
        // With the default text this waits until the form button and the dialog button both exist
        // (two nodes). With any other button text the condition is true at once.
        waitFor { onAllNodesWithText("HAPUS").fetchSemanticsNodes().size > 1 || buttonText != "HAPUS" }
        // The dialog button is composed after the form button, so onLast picks the one that
        // confirms.
        onAllNodesWithText("HAPUS").onLast().performClick()
    }

    /**
     * Checks that an empty form is refused, then that two records are saved, one is renamed and
     * one is deleted.
     */
    @Test
    fun jenisScreenAddsEditsAndDeletes() = runComposeUiTest {
        show { JenisScreen(onBack = {}) }
        click("SIMPAN")
        waitText("Kode tidak boleh kosong")

        // The input is lower case, but the assertion below expects kode "HDK" and nama "Handuk",
        // so the screen upper-cases codes and title-cases names before saving.
        type("Kode", "hdk"); type("Nama Jenis", "handuk"); click("SIMPAN")
        waitFor { switcher.jenisRepository.getJenisList().size == 1 }
        type("Kode", "SPR"); type("Nama Jenis", "sprei"); click("SIMPAN")
        waitFor { switcher.jenisRepository.getJenisList().size == 2 }
        // first{} throws NoSuchElementException if no HDK row was saved.
        assertEquals("Handuk", switcher.jenisRepository.getJenisList().first { it.kode == "HDK" }.nama)

        waitText("Sprei")
        // onFirst is used because the same name can show on more than one node; clicking a list
        // row loads that record into the form.
        onAllNodesWithText("Sprei").onFirst().performClick()
        type("Nama Jenis", "sprei katun"); click("UPDATE")
        waitFor { switcher.jenisRepository.getJenisList().any { it.nama == "Sprei Katun" } }

        onAllNodesWithText("Handuk").onFirst().performClick()
        confirmDelete()
        // The comparison is against a whole list, so it also fails if extra rows remain or the
        // wrong one was removed.
        waitFor { switcher.jenisRepository.getJenisList().map { it.kode } == listOf("SPR") }
    }

    @Test
    fun lokasiScreenKeepsPlanLimitAndLastLocation() = runComposeUiTest {
        // The Small plan is set before the screen is shown; it is read again at each save.
        sm.muType = "Small"
        show { LokasiScreen(onBack = {}) }
        click("SIMPAN")
        waitText("Kode tidak boleh kosong")

        type("Kode", "TK"); type("Nama Lokasi", "toko"); click("SIMPAN")
        waitFor { switcher.lokasiRepository.getLokasiList().size == 1 }
        // The Small plan allows one location: the second opens the upgrade dialog instead.
        type("Kode", "GD"); type("Nama Lokasi", "gudang"); click("SIMPAN")
        // The plan dialog replaces the save, and the count stays at one.
        waitText("Batas Paket Tercapai")
        assertEquals(1, switcher.lokasiRepository.getLokasiList().size)
        // Closing the dialog keeps the typed GD values in the form, so the next SIMPAN saves them
        // without typing again.
        onNodeWithText("Tutup").performClick()

        // The plan is raised directly on the shared session; the screen picks it up on the next
        // save without being rebuilt.
        sm.muType = "Enterprise"
        click("SIMPAN")
        waitFor { switcher.lokasiRepository.getLokasiList().size == 2 }

        // A typed existing kode loads it for editing.
        type("Kode", "GD"); onNode(hasSetTextAction() and hasText("Kode")).performImeAction()
        // The form header changes to "Edit Lokasi" once the typed code matches a stored location.
        waitText("Edit Lokasi")
        type("Nama Lokasi", "gudang utama"); click("UPDATE")
        waitFor { switcher.lokasiRepository.getLokasiList().any { it.nama == "Gudang Utama" } }

        // GD is loaded again because the update leaves the form in a state that cannot be assumed
        // to still hold it.
        type("Kode", "GD"); onNode(hasSetTextAction() and hasText("Kode")).performImeAction()
        waitText("Edit Lokasi")
        confirmDelete()
        waitFor { switcher.lokasiRepository.getLokasiList().map { it.kode } == listOf("TK") }

        // TK is now the only location left, so deleting it must be refused.
        type("Kode", "TK"); onNode(hasSetTextAction() and hasText("Kode")).performImeAction()
        waitText("Edit Lokasi")
        confirmDelete()
        // The refusal shows this message, and the row count below confirms nothing was removed.
        waitText("Lokasi terakhir tidak bisa dihapus")
        assertEquals(1, switcher.lokasiRepository.getLokasiList().size)
    }

    @Test
    fun customerScreenAddsEditsAndDeletes() = runComposeUiTest {
        show { CustomerScreen(onBack = {}) }
        // Kode alone is not enough: the name check fires when the name is empty.
        type("Kode", "C0001"); click("SIMPAN")
        waitText("Nama tidak boleh kosong")

        type("Nama Customer", "budi santoso"); click("SIMPAN")
        waitFor { switcher.customerRepository.getCustomerList().size == 1 }
        type("Kode", "C0002"); type("Nama Customer", "ani"); click("SIMPAN")
        waitFor { switcher.customerRepository.getCustomerList().size == 2 }
        // The !! makes the test fail with a NullPointerException if C0001 is missing.
        assertEquals("Budi Santoso", switcher.customerRepository.getCustomerByKode("C0001")!!.nama)

        waitText("Budi Santoso")
        onAllNodesWithText("Budi Santoso").onFirst().performClick()
        // Only Alamat is retyped; the stored value "Jl. Mawar 1" shows that addresses are
        // title-cased too.
        type("Alamat", "jl. mawar 1"); click("UPDATE")
        waitFor { switcher.customerRepository.getCustomerByKode("C0001")?.alamat == "Jl. Mawar 1" }

        onAllNodesWithText("Ani").onFirst().performClick()
        // The success snackbar covers the bottom of the form; let it go before pressing HAPUS.
        waitText("Data tersimpan")
        // Waits up to 10 seconds for the snackbar to leave, so the HAPUS press reaches the button
        // and not the snackbar.
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Data tersimpan").fetchSemanticsNodes().isEmpty() }
        confirmDelete()
        waitFor { switcher.customerRepository.getCustomerList().map { it.kode } == listOf("C0001") }
    }

    @Test
    fun coaScreenAddsEditsAndDeletesAccounts() = runComposeUiTest {
        show { CoAScreen(onBack = {}) }
        // The CoA form names its validation message after "Kode akun", not "Kode".
        click("SIMPAN")
        waitText("Kode akun tidak boleh kosong")

        type("Kode Akun", "1101"); type("Nama Akun", "Kas"); click("SIMPAN")
        waitFor { db.akunDao().selectAllList().size == 1 }
        type("Kode Akun", "1102"); type("Nama Akun", "Bank"); click("SIMPAN")
        waitFor { db.akunDao().selectAllList().size == 2 }

        // Account names are stored upper-case: "Kas" becomes "KAS", and the update below turns
        // "Kas Besar" into "KAS BESAR".
        waitText("KAS")
        onAllNodesWithText("KAS").onFirst().performClick()
        type("Nama Akun", "Kas Besar"); click("UPDATE")
        // selectById takes the account code, here "1101", as its key.
        waitFor { db.akunDao().selectById("1101")?.nama == "KAS BESAR" }

        onAllNodesWithText("BANK").onFirst().performClick()
        confirmDelete()
        waitFor { db.akunDao().selectAllList().map { it.kodeAkun } == listOf("1101") }
    }

    @Test
    fun perusahaanScreenEditsTheCompanyAndNeedsAName() = runComposeUiTest {
        // The company row is written before the screen is shown, so the screen loads it on open.
        db.perusahaanDao().upsert(PerusahaanEntity(id = "01", naPer = "Toko Lama", tipeUsaha = "RETAIL"))
        show { PerusahaanScreen(onBack = {}) }
        // Waits until an editable field holds "Toko Lama", meaning the stored company has been
        // loaded into the form.
        waitFor { onAllNodes(hasSetTextAction() and hasText("Toko Lama")).fetchSemanticsNodes().isNotEmpty() }
        // Replacing the name with "" triggers the empty-name check on save.
        type("Nama Perusahaan", ""); click("SIMPAN")
        waitText("Nama perusahaan tidak boleh kosong")
        // The warning covers the button until it goes.
        waitFor { onAllNodesWithText("Nama perusahaan tidak boleh kosong").fetchSemanticsNodes().isEmpty() }
        type("Nama Perusahaan", "Toko Baru"); click("SIMPAN")
        waitFor { db.perusahaanDao().getPerusahaan()?.naPer == "Toko Baru" }
    }

    @Test
    fun supplierScreenAddsEditsAndDeletes() = runComposeUiTest {
        show { SupplierScreen(onBack = {}) }
        click("SIMPAN")
        waitText("Kode tidak boleh kosong")

        type("Kode", "S0001"); type("Nama Supplier", "pt maju"); click("SIMPAN")
        waitFor { switcher.supplierRepository.getSupplierList().size == 1 }
        // Telepon is given only for the second supplier; the first gets one through the update
        // below.
        type("Kode", "S0002"); type("Nama Supplier", "cv jaya"); type("Telepon", "0812"); click("SIMPAN")
        waitFor { switcher.supplierRepository.getSupplierList().size == 2 }

        // "pt maju" is shown as "Pt Maju", title-cased like other names.
        waitText("Pt Maju")
        onAllNodesWithText("Pt Maju").onFirst().performClick()
        type("Telepon", "021555"); click("UPDATE")
        // Phone numbers are stored exactly as typed, with no case or format change: "021555".
        waitFor { switcher.supplierRepository.getSupplierList().first { it.kode == "S0001" }.telepon == "021555" }

        onAllNodesWithText("Cv Jaya").onFirst().performClick()
        confirmDelete()
        waitFor { switcher.supplierRepository.getSupplierList().map { it.kode } == listOf("S0001") }
    }

    @Test
    fun edcAndBiayaScreensAddEditAndDelete() = runComposeUiTest {
        // Flipping this flag swaps the Navigator's content from EDC to Biaya inside the same
        // composition, without calling setContent again.
        var screen by androidx.compose.runtime.mutableStateOf("EDC")
        show { if (screen == "EDC") EDCScreen(onBack = {}) else BiayaScreen(onBack = {}) }
        click("SIMPAN")
        waitText("No. account tidak boleh kosong")
        type("No. Account", "111201"); type("Bank", "bca"); click("SIMPAN")
        waitFor { switcher.EDCRepository.getEDCList().size == 1 }
        type("No. Account", "111202"); type("Bank", "mandiri"); click("SIMPAN")
        waitFor { switcher.EDCRepository.getEDCList().size == 2 }
        // Bank names are upper-cased ("mandiri" becomes "MANDIRI"), unlike the title-cased names
        // on other screens.
        waitText("MANDIRI")
        onAllNodesWithText("BCA").onFirst().performClick()
        type("Bank", "bca kcp"); click("UPDATE")
        waitFor { switcher.EDCRepository.getEDCList().first { it.noAccount == "111201" }.bank == "BCA KCP" }
        onAllNodesWithText("MANDIRI").onFirst().performClick()
        confirmDelete()
        waitFor { switcher.EDCRepository.getEDCList().map { it.noAccount } == listOf("111201") }

        screen = "Biaya"
        // Waits for the Biaya header so typing does not reach the EDC form that is leaving.
        waitText("Data Biaya")
        type("Kode", "6101"); click("SIMPAN")
        waitText("Nama tidak boleh kosong")
        type("Nama Biaya", "ongkir"); click("SIMPAN")
        waitFor { switcher.biayaRepository.getBiayaList().size == 1 }
        type("Kode", "6102"); type("Nama Biaya", "packing"); click("SIMPAN")
        waitFor { switcher.biayaRepository.getBiayaList().size == 2 }
        waitText("Packing")
        onAllNodesWithText("Ongkir").onFirst().performClick()
        type("Nama Biaya", "ongkos kirim"); click("UPDATE")
        waitFor { switcher.biayaRepository.getBiayaList().first { it.kode == "6101" }.nama == "Ongkos Kirim" }
        onAllNodesWithText("Packing").onFirst().performClick()
        confirmDelete()
        waitFor { switcher.biayaRepository.getBiayaList().map { it.kode } == listOf("6101") }
    }

    @Test
    fun hakAksesAndUserScreensManageLevelsAndUsers() = runComposeUiTest {
        // Seeds an ADMIN level whose permissions are one comma-separated string.
        switcher.hakAksesRepository.saveHakAkses(HakAksesEntity(id = "ADMIN", level = "ADMIN", permissions = "Akses,Users"))
        var screen by androidx.compose.runtime.mutableStateOf("Hak")
        show { if (screen == "Hak") HakAksesScreen(onBack = {}) else UserScreen(onBack = {}) }
        // TAMBAH with an empty level name is refused before anything is stored.
        click("TAMBAH")
        waitText("Nama level tidak boleh kosong")
        type("Level Baru", "KASIR"); click("TAMBAH")
        waitFor { switcher.hakAksesRepository.getAllHakAkses().any { it.level == "KASIR" } }
        waitText("Akses level KASIR")
        // The search field then also holds "Penjualan", so the matcher below excludes editable
        // nodes to hit the feature entry.
        type("Cari Fitur", "Penjualan")
        onNode(hasText("Penjualan") and !hasSetTextAction()).performClick()
        click("SIMPAN")
        // hasPermission reads the saved permission string; the entry clicked above must now be
        // part of it.
        waitFor { switcher.hakAksesRepository.getAllHakAkses().first { it.level == "KASIR" }.hasPermission("Penjualan") }

        screen = "User"
        waitText("Data User")
        type("User ID", "kasir1"); type("Nama User", "Kasir Satu"); click("SIMPAN")
        // Level is checked before password: the first refusal names the level, and the password
        // message only appears after a level is picked.
        waitText("Level tidak boleh kosong")
        // Opens the level picker; the KASIR entry in the open menu is the last node with that
        // text.
        onAllNodesWithText("Level").onFirst().performClick()
        waitText("KASIR")
        onAllNodesWithText("KASIR").onLast().performClick()
        click("SIMPAN")
        waitText("Password tidak boleh kosong")
        type("Password / PIN", "1234"); click("SIMPAN")
        // The password is asserted as stored exactly as typed, "1234".
        waitFor { switcher.userRepository.getAllUsers().any { it.userId == "kasir1" && it.level == "KASIR" && it.password == "1234" } }

        type("User ID", "kasir2"); type("Nama User", "Kasir Dua"); type("Password / PIN", "99")
        onAllNodesWithText("Level").onFirst().performClick()
        waitText("KASIR")
        onAllNodesWithText("KASIR").onLast().performClick()
        click("SIMPAN")
        waitFor { switcher.userRepository.getAllUsers().size == 2 }

        // An edit with an empty password keeps the old one.
        onAllNodesWithText("Kasir Satu").onFirst().performClick()
        // Password / PIN is left as the form loads it, and the assertion below expects the stored
        // "1234" to survive the update.
        type("Nama User", "Kasir Pagi"); click("UPDATE")
        waitFor { switcher.userRepository.getAllUsers().any { it.userName == "Kasir Pagi" && it.password == "1234" } }

        onAllNodesWithText("Kasir Dua").onFirst().performClick()
        confirmDelete()
        // Removing kasir2 must leave exactly kasir1.
        waitFor { switcher.userRepository.getAllUsers().map { it.userId } == listOf("kasir1") }
    }

    @Test
    fun mejaScreenAddsEditsAndSoftDeletes() = runComposeUiTest {
        show { MejaScreen(onBack = {}) }
        // This screen adds through a dialog with a mixed-case "Simpan" button, so it is clicked
        // directly without the scroll helper.
        onNodeWithText("+ Tambah Meja").performClick()
        onNodeWithText("Simpan").performClick()
        waitText("Nomor meja harus diisi")
        type("Nomor Meja", "1"); onNodeWithText("Simpan").performClick()
        waitFor { db.mejaDao().getAll().size == 1 }
        onNodeWithText("+ Tambah Meja").performClick()
        type("Nomor Meja", "2"); type("Nama (opsional)", "Teras"); onNodeWithText("Simpan").performClick()
        waitFor { db.mejaDao().getAll().size == 2 }
        // Newly added tables start with status "KOSONG".
        assertTrue(db.mejaDao().getAll().all { it.status == "KOSONG" })

        waitText("Teras")
        onAllNodesWithText("Teras").onFirst().performClick()
        // Kapasitas is stored as an Int; the "6" typed here is checked as 6.
        type("Kapasitas", "6"); onNodeWithText("Simpan").performClick()
        waitFor { db.mejaDao().getAll().first { it.nomor == "2" }.kapasitas == 6 }

        val meja1 = db.mejaDao().getAll().first { it.nomor == "1" }
        // The delete is run by calling MejaDeleteAction directly, with a state holding table 1,
        // the DAO, a no-op callback and a state set to true. It is invoked inside runBlocking.
        MejaDeleteAction(
            androidx.compose.runtime.mutableStateOf(meja1), db.mejaDao(), {},
            androidx.compose.runtime.mutableStateOf(true)
        ).let { runBlocking { it() } }
        // After the call, getAll no longer returns table 1.
        assertEquals(listOf("2"), db.mejaDao().getAll().map { it.nomor })
    }

    @Test
    fun rekananAndBomScreensSaveRows() = runComposeUiTest {
        var screen by androidx.compose.runtime.mutableStateOf("Rekanan")
        // Seeds one finished product and one raw material, which the BOM screen offers as product
        // and ingredient.
        db.barangDao().upsert(BarangEntity(id = "1", kode = "KAOS", nama = "Kaos", satuan = "PCS", tipeProduk = "BARANG_JADI"))
        db.barangDao().upsert(BarangEntity(id = "2", kode = "KAIN", nama = "Kain", satuan = "M", tipeProduk = "BAHAN_BAKU"))
        show { if (screen == "Rekanan") RekananScreen(onBack = {}) else BOMScreen(onBack = {}) }
        // The Rekanan form is opened through the icon button's content description, not a text
        // button.
        onNodeWithContentDescription("Tambah rekanan").performClick()
        click("SIMPAN")
        waitText("Nama tidak boleh kosong")
        type("Nama Rekanan", "penjahit ani"); click("SIMPAN")
        waitFor { db.rekananDao().selectAll().size == 1 }
        // With no code typed, the first Rekanan gets the generated code "R001".
        assertEquals("R001", db.rekananDao().selectAll().single().kode)

        screen = "BOM"
        waitText("Kaos")
        onAllNodesWithText("Kaos").onFirst().performClick()
        onNodeWithText("TAMBAH BAHAN").performClick()
        waitText("Tambah Bahan")
        click("SIMPAN")
        waitText("Bahan harus dipilih")
        // The Bahan dropdown is the last node with that text, below the dialog title; its entries
        // read "kode - nama".
        onAllNodesWithText("Bahan").onLast().performClick()
        waitText("KAIN - Kain")
        onAllNodesWithText("KAIN - Kain").onLast().performClick()
        type("Qty", "1.5")
        click("SIMPAN")
        waitFor { db.billOfMaterialsDao().selectByProduk("KAOS").size == 1 }
        val line = db.billOfMaterialsDao().selectByProduk("KAOS").single()
        assertEquals("KAIN", line.kodeBahan)
        assertEquals(1.5, line.qty)
        // The unit comes from the KAIN item, "M", since no unit was typed.
        assertEquals("M", line.satuan)
        // No location was chosen, so lokasi is stored as null.
        assertEquals(null, line.lokasi)

        // The product row shows a count of its ingredients, "1 bahan", once the line is saved.
        waitText("1 bahan")
        // The delete icon opens a dialog, and its "HAPUS" button is the last one on screen.
        onNodeWithContentDescription("Hapus").performClick()
        waitFor { onAllNodesWithText("HAPUS").fetchSemanticsNodes().isNotEmpty() }
        onAllNodesWithText("HAPUS").onLast().performClick()
        waitFor { db.billOfMaterialsDao().selectByProduk("KAOS").isEmpty() }
    }

    @Test
    fun narrowScreenListsOpenInASheet() = runComposeUiTest {
        switcher.jenisRepository.saveJenis(snr.keikopos.models.JenisModel(id = "1", kode = "HDK", nama = "Handuk"))
        // AppState is global, so the finally block puts the wide layout back even if an assertion
        // fails.
        snr.keikopos.global.AppState.setWideScreen(false)
        try {
            show { JenisScreen(onBack = {}) }
            click("DAFTAR JENIS")
            waitText("Daftar Jenis")
            onAllNodesWithText("Handuk").onFirst().performClick()
            waitText("Edit Jenis")
            // Picking an item closes the sheet, so its title is gone while the form shows "Edit
            // Jenis".
            assertEquals(0, onAllNodesWithText("Daftar Jenis").fetchSemanticsNodes().size)
        } finally {
            snr.keikopos.global.AppState.setWideScreen(true)
        }
    }

    /**
     * No Compose rule is used here; the view model loads in the background, so the test polls its
     * state with waitUntilTrue.
     */
    @Test
    fun connectedAccountLinksOnlyExistingAccounts() {
        db.akunDao().upsert(AkunEntity(kodeAkun = "1111", nama = "KAS"))
        switcher.connectedAccountRepository.saveConnectedAccount(ConnectedAccountEntity(id = "CA-1", functionCode = "KAS", kodeAkun = "1111", keterangan = "Kas"))
        val vm = ConnectedAccountViewModel(switcher)
        // The view model starts loading on its own; the state is read only after isLoading turns
        // false.
        waitUntilTrue { !vm.state.isLoading }
        assertEquals(listOf("KAS"), vm.state.allAccounts.map { it.functionCode })

        vm.onEdit(vm.state.allAccounts.single())
        // Account 9999 has no AkunEntity, so the save is refused with a warning and the stored
        // link stays at 1111.
        vm.onSave(vm.state.allAccounts.single().copy(kodeAkun = "9999"))
        assertEquals(ToastLevelWarning, vm.state.toastLevel.name)
        assertEquals("1111", switcher.connectedAccountRepository.getAllConnectedAccounts().single().kodeAkun)

        db.akunDao().upsert(AkunEntity(kodeAkun = "1112", nama = "BANK"))
        // A second account is added behind the view model's back, so load() is called and the test
        // waits until both accounts are listed.
        vm.load()
        waitUntilTrue { vm.state.allAkun.size == 2 }
        vm.onSave(vm.state.allAccounts.single().copy(kodeAkun = "1112"))
        // A successful save closes the edit dialog, and the stored link then points at 1112.
        waitUntilTrue { !vm.state.showEditDialog }
        assertEquals("1112", switcher.connectedAccountRepository.getAllConnectedAccounts().single().kodeAkun)
    }

    /**
     * Polls every 20 ms and gives up after 15 seconds.
     */
    private fun waitUntilTrue(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!check()) {
            // This call passes a condition and a message, so it resolves to Kotlin's standard
            // check, not the no-argument parameter of the same name, and throws
            // IllegalStateException "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(20)
        }
    }

    private companion object {
        /**
         * Compared against toastLevel.name, so it must match the enum constant's name exactly.
         */
        const val ToastLevelWarning = "Warning"
    }
}
