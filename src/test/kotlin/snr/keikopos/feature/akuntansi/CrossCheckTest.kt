/*
 * Checks the accounting cross-check between source transactions and journals. A 75,000 hutang
 * payment is seeded in April, together with account mappings for KAS and HUTANG. The difference is
 * read before journaling, then the journal batch for the same period is run, and the difference is
 * read again.
 */
package snr.keikopos.feature.akuntansi

import kotlinx.coroutines.runBlocking
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.db.entities.HutangEntity
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalViewModel

class CrossCheckTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() {
        TestStore.seeded()
        // Maps function codes to account codes. The journal process needs these mappings to post
        // the hutang payment.
        db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "1", functionCode = "KAS", kodeAkun = "1101"))
        db.connectedAccountDao().upsert(ConnectedAccountEntity(id = "2", functionCode = "HUTANG", kodeAkun = "2101"))
        // The payment date falls inside the 2026-04-01 to 2026-04-30 range that both cross-check
        // calls use.
        db.hutangDao().upsert(HutangEntity(id = "HT-1", noTrx = "HT-1", tanggal = "2026-04-10 10:00:00", noBeli = "PB-1", bayar = 75_000.0))
    }

    @Test
    fun differenceShowsUntilTheJournalIsMade() = runBlocking {
        // Before any journal exists, the whole 75,000 payment shows as the difference for the
        // Hutang source.
        val before = crossCheck(db, "2026-04-01", "2026-04-30").single { it.sumber == "Hutang" }
        assertEquals(75_000.0, before.selisih)

        // processJournals returns a nullable Job. The !! asserts that a run was started, and join
        // waits for it before the second cross-check.
        ProsesJurnalViewModel(RepositoryHelper.switcher).apply { startDate = "2026-04-01"; endDate = "2026-04-30" }.processJournals()!!.join()
        val after = crossCheck(db, "2026-04-01", "2026-04-30")
        assertEquals(75_000.0, after.single { it.sumber == "Hutang" }.jurnal)
        // Absolute values are summed so that differences of opposite sign in different sources
        // cannot cancel out to zero.
        assertEquals(0.0, after.sumOf { kotlin.math.abs(it.selisih) })
    }
}
