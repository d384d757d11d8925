/*
 * Checks the giro (BG) view model against the shared database. A valid incoming giro is saved as
 * BEREDAR with source MANUAL, is listed as JATUH_TEMPO once the list is loaded on its due date,
 * and can be cashed only once. A giro whose due date is before its issue date is refused with a
 * message, and nothing is stored.
 */
package snr.keikopos.feature.transaksi.bilyet_giro

import kotlin.test.BeforeTest
import kotlin.time.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import snr.keikopos.TestStore
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.BilyetGiroEntity

class BilyetGiroViewModelTest {
    private val db get() = DatabaseHelper.database

    @BeforeTest
    fun open() = TestStore.seeded()

    @Test
    fun giroIsSavedFallsDueAndIsCashed() {
        val vm = BilyetGiroViewModel(db)
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // The due date is ten days after today, so the stored status is still BEREDAR right after
        // saving, while the list loaded at the due date reports JATUH_TEMPO.
        val due = today.plus(10, DateTimeUnit.DAY).toString()
        vm.load(today.toString())
        // On success save returns null rather than an error message; the second argument is the
        // user, and the other test passes null for it.
        assertNull(vm.save(BilyetGiroEntity(noBG = "BG001", bank = "BCA", tanggal = today.toString(), jatuhTempo = due, nilai = 5_000_000.0, tipe = "MASUK"), "admin"))
        val saved = db.bilyetGiroDao().selectAll().single()
        assertEquals("BEREDAR", saved.status)
        assertEquals("MANUAL", saved.sumber)

        vm.load(due)
        assertEquals("JATUH_TEMPO", vm.list.single().status)
        vm.cairkan(saved.id)
        assertEquals("CAIR", db.bilyetGiroDao().selectAll().single().status)
        // Once the giro is CAIR, a second cairkan on the same id returns false.
        assertFalse(vm.cairkan(saved.id))
    }

    @Test
    fun invalidGiroIsRefused() {
        val vm = BilyetGiroViewModel(db)
        vm.load("2026-01-01")
        // The issue date 2026-02-01 is after the due date 2026-01-01, so save returns this
        // message.
        assertEquals("Jatuh tempo tidak boleh sebelum tanggal BG",
            vm.save(BilyetGiroEntity(noBG = "BG002", bank = "BRI", tanggal = "2026-02-01", jatuhTempo = "2026-01-01", nilai = 1.0), null))
        assertEquals(0, db.bilyetGiroDao().selectAll().size)
    }
}
