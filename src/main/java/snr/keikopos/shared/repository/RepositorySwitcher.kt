/*
 * Builds each repository on first use from the one shared KeikoDatabase and keeps that instance
 * while this switcher lives, so all callers of a property work through the same object. The
 * local-prefixed properties are plain getters that return their counterpart's instance, not a
 * second repository.
 */
package snr.keikopos.shared.repository

import snr.keikopos.db.KeikoDatabase

/**
 * Hands out every repository. `localXRepository` and `xRepository` are the same local
 * repository: the local database is always the working store.
 */
class RepositorySwitcher(val db: KeikoDatabase) {
    // master repositories (part A)
    val barangRepository: BarangRepository by lazy { BarangRepository(db) }
    /**
     * Every repository gets the same db, so all of them read and write one store. By lazy creates
     * each one once on first read.
     */
    val perusahaanRepository: PerusahaanRepository by lazy { PerusahaanRepository(db) }
    val userRepository: UserRepository by lazy { UserRepository(db) }
    val hakAksesRepository: HakAksesRepository by lazy { HakAksesRepository(db) }
    val boundedDeviceRepository: BoundedDeviceRepository by lazy { BoundedDeviceRepository(db) }
    val lokasiRepository: LokasiRepository by lazy { LokasiRepository(db) }
    val jenisRepository: JenisRepository by lazy { JenisRepository(db) }
    val customerRepository: CustomerRepository by lazy { CustomerRepository(db) }
    val supplierRepository: SupplierRepository by lazy { SupplierRepository(db) }
    val EDCRepository: EDCRepository by lazy { EDCRepository(db) }
    val biayaRepository: BiayaRepository by lazy { BiayaRepository(db) }
    val coARepository: CoARepository by lazy { CoARepository(db) }
    val connectedAccountRepository: ConnectedAccountRepository by lazy { ConnectedAccountRepository(db) }
    val stockRepository: StockRepository by lazy { StockRepository(db) }
    val syncRepository: SyncRepository by lazy { SyncRepository(db) }

    // --- transaksi repositories (part B) ---
    val jualRepository: JualRepository by lazy { JualRepository(db) }
    /**
     * This is a getter, not a second lazy. Reading it builds jualRepository if needed and returns
     * that same object, so anything one holds is seen through the other.
     */
    val localJualRepository: JualRepository get() = jualRepository
    val beliRepository: BeliRepository by lazy { BeliRepository(db) }
    val localBeliRepository: BeliRepository get() = beliRepository
    val returBeliRepository: ReturBeliRepository by lazy { ReturBeliRepository(db) }
    val localReturBeliRepository: ReturBeliRepository get() = returBeliRepository
    val returJualRepository: ReturJualRepository by lazy { ReturJualRepository(db) }
    val localReturJualRepository: ReturJualRepository get() = returJualRepository
    /**
     * tempTransaksi, jurnal, saldoAkun, laporanAkuntansi, productionOrder and dashboard have no
     * local-prefixed alias, so callers must use these names.
     */
    val tempTransaksiRepository: TempTransaksiRepository by lazy { TempTransaksiRepository(db) }
    val jurnalRepository: JurnalRepository by lazy { JurnalRepository(db) }
    val saldoAkunRepository: SaldoAkunRepository by lazy { SaldoAkunRepository(db) }
    val laporanAkuntansiRepository: LaporanAkuntansiRepository by lazy { LaporanAkuntansiRepository(db) }
    val productionOrderRepository: ProductionOrderRepository by lazy { ProductionOrderRepository(db) }
    val dashboardRepository: DashboardRepository by lazy { DashboardRepository(db) }
    val mopulPrepaidRepository: MopulPrepaidRepository by lazy { MopulPrepaidRepository(db) }
    /**
     * Same pattern as the other aliases: the prepaid and postpaid aliases hand back the instances
     * built just above them.
     */
    val localMopulPrepaidRepository: MopulPrepaidRepository get() = mopulPrepaidRepository
    val mopulPostpaidRepository: MopulPostpaidRepository by lazy { MopulPostpaidRepository(db) }
    val localMopulPostpaidRepository: MopulPostpaidRepository get() = mopulPostpaidRepository
}
