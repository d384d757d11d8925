/*
 * Runs the full restaurant order screen in a Compose test host against the fixture store and
 * checks the database after the taps. Picking table 1 and tapping the menu card twice must leave
 * one cart row of 2 NASI for MJ-1 and mark the table TERISI. Paying the exact total then saves the
 * sale, lowers stock and clears the table and its cart.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.theme.KeikoTheme
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class RestoOrderScreenTest {
    private lateinit var db: KeikoDatabase

    @BeforeTest
    fun setUp() {
        db = RestoFixture.setUp()
    }

    @Test
    fun tappingTableAndMenuFillsTheTableCart() = runComposeUiTest {
        setContent { KeikoTheme { Navigator(RestoOrderFullScreenBinding()) } }
        waitForIdle()
        onNodeWithText("Nasi Goreng").assertExists()
        // The node with text "1" is table MJ-1.
        onNodeWithText("1").performClick()
        // The first match is the menu card; the cart line comes after it.
        onAllNodesWithText("Nasi Goreng").onFirst().performClick()
        onAllNodesWithText("Nasi Goreng").onFirst().performClick()
        waitForIdle()
        assertEquals(listOf("NASI" to 2), db.restoCartDao().selectByMeja("MJ-1").map { it.kodeBarang to it.qty })
        assertEquals("TERISI", RestoFixture.mejaStatus(db, "MJ-1"))
        onNodeWithText("Pesanan Meja 1").assertExists()

        // Pay the exact amount: the sale is saved, stock falls and the table is free again
        onNodeWithText("BAYAR", substring = true).performClick()
        waitForIdle()
        onNodeWithText("SIMPAN").performClick()
        // The save completes asynchronously, so the test polls for the sale head for up to 15 s.
        waitUntil(timeoutMillis = 15_000) { db.jualDao().selectHeadsByPeriod("", "").isNotEmpty() }
        waitForIdle()
        // 2 × 20000 = 40000, plus 4000 pajak daerah and 2000 service = 46000; stock 10 − 2 = 8.
        assertEquals(46_000.0, db.jualDao().selectHeadsByPeriod("", "").single().total)
        assertEquals(8.0, RestoFixture.stok(db, "NASI"))
        assertEquals("KOSONG", RestoFixture.mejaStatus(db, "MJ-1"))
        assertEquals(0, db.restoCartDao().selectByMeja("MJ-1").size)
    }
}
