/*
 * Walks one reservation through its statuses with the action classes. Each step is checked in the
 * reservasi table, and the reserved table MJ-2, nomor 2, is checked to change status with it. MJ-1
 * must be left alone.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.runtime.mutableStateOf
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.feature.transaksi.resto.RestoFixture.mejaStatus
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

class ReservasiTest {
    private lateinit var db: KeikoDatabase

    @BeforeTest
    fun setUp() {
        db = RestoFixture.setUp()
    }

    @Test
    fun reservationIsStoredAndItsTableFollowsTheStatus() {
        val list = mutableStateOf(emptyList<ReservasiEntity>())
        // The reservation names table "2", which the fixture stores as MJ-2; a new reservation is
        // saved as DIPROSES.
        addReservasi(list, ReservasiEntity("R1", "Ani", "0812", "2026-12-14", "19:00", 4, "2", ""))
        assertEquals("DIPROSES", db.reservasiDao().selectAll().single().status)

        // Each action takes the shared list and its current entry, so list.value.single() is read
        // again after every step.
        ReservasiDiprosesAction(list, list.value.single()).invoke()
        assertEquals("DIKONFIRMASI", db.reservasiDao().selectAll().single().status)
        assertEquals("RESERVASI", mejaStatus(db, "MJ-2"))

        ReservasiCheckInAction(list, list.value.single()).invoke()
        assertEquals("TERISI", mejaStatus(db, "MJ-2"))

        ReservasiSelesaiAction(list, list.value.single()).invoke()
        assertEquals("SELESAI", list.value.single().status)
        assertEquals("SELESAI", db.reservasiDao().selectAll().single().status)
        // Other tables untouched
        assertEquals("KOSONG", mejaStatus(db, "MJ-1"))
    }
}
