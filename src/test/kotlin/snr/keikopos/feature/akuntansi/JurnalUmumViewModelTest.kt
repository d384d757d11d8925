/*
 * Tests manual journal entry through JurnalUmumViewModel and the row check jurnalRowsError. Saves
 * run asynchronously, so the tests poll the view-model state before reading the repository.
 * Editing loads an existing head, and the next save must overwrite it under the same id. Deleting
 * a journal flagged as auto must be refused with a snackbar message.
 */
package snr.keikopos.feature.akuntansi

import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.feature.akuntansi.jurnal.JurnalRow
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumViewModel
import snr.keikopos.feature.akuntansi.jurnal.jurnalRowsError

class JurnalUmumViewModelTest {
    private val repo get() = RepositoryHelper.switcher.jurnalRepository

    @BeforeTest
    fun open() {
        TestStore.seeded()
        SessionManager.getInstance().userId = "admin"
    }

    /**
     * Polls every 20 ms for up to 5 seconds, and throws IllegalStateException with "timeout"
     * through check when time runs out.
     */
    private fun waitFor(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!cond()) { check(System.currentTimeMillis() < end) { "timeout" }; Thread.sleep(20) }
    }

    @Test
    fun manualJournalIsSavedAndEditedUnderTheSameNumber() {
        val vm = JurnalUmumViewModel(RepositoryHelper.switcher, SessionManager.getInstance())
        val rows = listOf(JurnalRow("6101", "Beban Listrik", debet = 250_000.0), JurnalRow("1101", "Kas", kredit = 250_000.0))
        // A null result means the rows pass the check. Here debit 250,000 equals credit 250,000.
        assertNull(jurnalRowsError(rows))
        vm.saveJurnal("listrik", rows)
        waitFor { vm.state.saveSuccess }
        val head = repo.getAllHeadList().single()
        // A journal entered by hand is expected to carry "Manual" as its source.
        assertEquals("Manual", head.refSumber)
        assertEquals(250_000.0, head.totalNominal)
        assertEquals(listOf("6101", "1101"), repo.getDetailsByHeadId(head.id).map { it.kodeAkun })

        // Resets the success flag first. Otherwise the later wait on saveSuccess would pass at
        // once on the flag left over from the first save.
        vm.clearSaveSuccess()
        vm.editHistory(head)
        waitFor { vm.state.editingHeadId == head.id }
        // Halving both sides keeps the rows balanced and gives a total of 125,000.
        vm.saveJurnal("listrik revisi", rows.map { it.copy(debet = it.debet / 2, kredit = it.kredit / 2) })
        waitFor { vm.state.saveSuccess }
        val edited = repo.getAllHeadList().single()
        assertEquals(head.id, edited.id)
        assertEquals(125_000.0, edited.totalNominal)
        // Still two details after the edit, so the old detail rows were replaced, not added to.
        assertEquals(2, repo.getDetailsByHeadId(head.id).size)
    }

    @Test
    fun unbalancedRowsAndAutoJournalsAreRefused() {
        assertEquals("Debit dan kredit tidak seimbang",
            jurnalRowsError(listOf(JurnalRow("6101", debet = 100.0), JurnalRow("1101", kredit = 90.0))))
        val auto = JurnalHeadEntity(id = "JU-1", noTrx = "JU-1", isAuto = 1, refSumber = "Penjualan")
        repo.saveHeadAndDetails(auto, emptyList())
        val vm = JurnalUmumViewModel(RepositoryHelper.switcher, SessionManager.getInstance())
        vm.deleteJurnal(auto)
        // The refusal is read right after deleteJurnal, with no wait, so the message is expected
        // to be set synchronously.
        assertEquals("Jurnal auto tidak bisa dihapus", vm.state.snackbarMessage)
        assertEquals(1, repo.getAllHeadList().size)
    }
}
