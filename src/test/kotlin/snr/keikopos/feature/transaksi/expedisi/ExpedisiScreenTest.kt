/*
 * Drives the expedisi screen with the Compose UI test runner to pay down what is owed to a
 * shipping company. Setup seeds expedisi EXP-1 and a purchase PB-1 that owes it 100,000 as
 * acquisition cost. pay opens the screen, waits for the pay buttons, types an amount and presses
 * BAYAR. A payment of 40,000 must add one TUNAI row to the expedisi debt table. A payment of
 * 150,000, above the 100,000 owed, must add nothing.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BeliHeadEntity
import snr.keikopos.db.entities.ExpedisiEntity

@OptIn(ExperimentalTestApi::class)
class ExpedisiScreenTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        db.expedisiDao().upsert(ExpedisiEntity(id = "EXP-1", nama = "JNE Cargo"))
        // The 100,000 in biayaPerolehanHutang is the debt the screen shows as "Hutang: 100.000",
        // with a dot as the thousands separator.
        db.beliDao().upsertHead(BeliHeadEntity(noTrx = "PB-1", tanggal = "2026-01-05 10:00:00", idEkspedisi = "EXP-1", biayaPerolehanHutang = 100_000.0))
    }

    private fun pay(amount: String) = runComposeUiTest {
        setContent { ExpedisiScreen(onBack = {}) }
        // The list fills in after the first composition, so the helper waits up to 15 s for at
        // least one pay button and then clicks the first.
        waitUntil(timeoutMillis = 15_000) { onAllNodesWithContentDescription("Bayar hutang expedisi").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Hutang: 100.000").assertExists()
        onAllNodesWithContentDescription("Bayar hutang expedisi").onFirst().performClick()
        onNode(hasSetTextAction() and hasText("Jumlah Bayar (Rp)*")).performTextInput(amount)
        onNodeWithText("BAYAR").performClick()
        waitForIdle()
        // The sleep between two idle waits gives work that the Compose test clock does not track
        // time to finish before the caller queries the database.
        Thread.sleep(300)
        waitForIdle()
    }

    @Test
    fun paymentReducesTheExpedisiDebt() {
        pay("40000")
        val rows = db.hutangExpedisiDao().selectByExpedisi("EXP-1")
        assertEquals(listOf(40_000.0), rows.map { it.jumlah })
        assertEquals("TUNAI", rows.single().metode)
    }

    @Test
    fun paymentAboveTheDebtIsRefused() {
        pay("150000")
        assertTrue(db.hutangExpedisiDao().selectByExpedisi("EXP-1").isEmpty())
    }
}
