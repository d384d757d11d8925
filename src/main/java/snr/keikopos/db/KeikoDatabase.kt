/*
 * Opens the local SQLite file, runs the bundled schema, and acts as the hub for data access. One
 * JDBC connection is shared by every DAO, and the transaction helper locks on that connection.
 * DAOs are built lazily and cached per class. getDatabasePath picks the file. DAOs should be taken
 * from the accessor methods, so that each type exists once per database.
 */
package snr.keikopos.db

import snr.keikopos.db.dao.*
import java.io.File
import java.sql.Connection
import java.sql.DriverManager
import java.util.concurrent.ConcurrentHashMap

/** Path of the local database: system property `keikopos.db.path`, else `~/.keikopos/keikopos.db`. */
fun getDatabasePath(): String =
    System.getProperty("keikopos.db.path")?.takeIf { it.isNotBlank() }
        ?: File(System.getProperty("user.home"), ".keikopos/keikopos.db").path

/** One SQLite file over one JDBC connection; `schema.sql` runs on open. */
class KeikoDatabase(val path: String = getDatabasePath()) {
    /**
     * The one connection of this database. BaseDao queries, writes and transactions all lock on
     * this object.
     */
    val connection: Connection

    /**
     * The order matters: create missing parent folders so SQLite can create the file, connect,
     * turn foreign key enforcement off for this connection, then run the schema.
     */
    init {
        // The absolute form gives even a relative path a parent. The result of mkdirs is ignored,
        // so folders that already exist are fine.
        File(path).absoluteFile.parentFile?.mkdirs()
        connection = DriverManager.getConnection("jdbc:sqlite:$path")
        // With this off, SQLite accepts rows whose referenced rows do not exist yet.
        connection.createStatement().use { it.execute("PRAGMA foreign_keys = OFF") }
        // If the resource is missing, the script is empty: no statement runs, and the file keeps
        // whatever tables it already has.
        val schema = KeikoDatabase::class.java.getResourceAsStream("/schema.sql")
            ?.bufferedReader()?.use { it.readText() } ?: ""
        // Lines that begin with -- are dropped, then the text is cut at every semicolon and each
        // non-blank piece runs in turn. The script therefore may use semicolons only to end
        // statements. It must also tolerate running on every open, for example CREATE TABLE IF NOT
        // EXISTS. For example, "-- a\nCREATE TABLE a(x);\nCREATE TABLE b(y);" runs two statements.
        connection.createStatement().use { st ->
            schema.lines().filterNot { it.trimStart().startsWith("--") }.joinToString("\n")
                .split(";").map { it.trim() }.filter { it.isNotEmpty() }
                .forEach { st.execute(it) }
        }
    }

    /**
     * Cache keyed by DAO class. With ConcurrentHashMap, getOrPut may call make more than once
     * under contention, but only the first stored instance is kept and returned.
     */
    private val daos = ConcurrentHashMap<Class<*>, Any>()

    /**
     * The cast holds because each entry is stored under its own class.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : Any> dao(type: Class<T>, make: () -> T): T = daos.getOrPut(type) { make() } as T

    /** Runs [block] in one transaction (commit on success, rollback on error). */
    fun <T> transaction(block: () -> T): T = synchronized(connection) {
        // The lock is held for the whole block. It is reentrant, so DAO calls inside the block
        // still work, while other threads wait. If a transaction is already open (autoCommit off),
        // the block simply joins it, and only the outer call commits or rolls back.
        if (!connection.autoCommit) return block()
        connection.autoCommit = false
        try {
            // Commits only after the block has returned normally, and passes its result back.
            block().also { connection.commit() }
        } catch (e: Throwable) {
            // Any Throwable, including Errors, undoes the whole transaction before being rethrown.
            connection.rollback(); throw e
        } finally {
            // Auto-commit is restored in every outcome, so later standalone statements commit on
            // their own.
            connection.autoCommit = true
        }
    }

    /**
     * DatabaseHelper.reset calls this and forgets the instance. The next access builds a new
     * KeikoDatabase, with its own DAO cache.
     */
    fun close() = connection.close()

    // master DAOs (part A)
    fun perusahaanDao(): PerusahaanDao = dao(PerusahaanDao::class.java) { PerusahaanDao(this) }
    /**
     * Every accessor here follows the same pattern: the first call constructs the DAO over this
     * database and later calls return the cached one. As a result, a DAO's change counter and
     * watch flows are shared by all its callers.
     */
    fun userDao(): UserDao = dao(UserDao::class.java) { UserDao(this) }
    fun hakAksesDao(): HakAksesDao = dao(HakAksesDao::class.java) { HakAksesDao(this) }
    fun barangDao(): BarangDao = dao(BarangDao::class.java) { BarangDao(this) }
    fun stockDao(): StockDao = dao(StockDao::class.java) { StockDao(this) }
    fun barangUnitDao(): BarangUnitDao = dao(BarangUnitDao::class.java) { BarangUnitDao(this) }
    fun barangVarianDao(): BarangVarianDao = dao(BarangVarianDao::class.java) { BarangVarianDao(this) }
    fun barangMultiPriceDao(): BarangMultiPriceDao = dao(BarangMultiPriceDao::class.java) { BarangMultiPriceDao(this) }
    fun barangHargaCustomerDao(): BarangHargaCustomerDao = dao(BarangHargaCustomerDao::class.java) { BarangHargaCustomerDao(this) }
    fun customerTypeDao(): CustomerTypeDao = dao(CustomerTypeDao::class.java) { CustomerTypeDao(this) }
    fun barangFarmasiDao(): BarangFarmasiDao = dao(BarangFarmasiDao::class.java) { BarangFarmasiDao(this) }
    fun batchStockDao(): BatchStockDao = dao(BatchStockDao::class.java) { BatchStockDao(this) }
    fun lokasiDao(): LokasiDao = dao(LokasiDao::class.java) { LokasiDao(this) }
    fun jenisDao(): JenisDao = dao(JenisDao::class.java) { JenisDao(this) }
    fun customerDao(): CustomerDao = dao(CustomerDao::class.java) { CustomerDao(this) }
    fun supplierDao(): SupplierDao = dao(SupplierDao::class.java) { SupplierDao(this) }
    fun edcDao(): EDCDao = dao(EDCDao::class.java) { EDCDao(this) }
    fun biayaDao(): BiayaDao = dao(BiayaDao::class.java) { BiayaDao(this) }
    fun mejaDao(): MejaDao = dao(MejaDao::class.java) { MejaDao(this) }
    fun akunDao(): AkunDao = dao(AkunDao::class.java) { AkunDao(this) }
    fun connectedAccountDao(): ConnectedAccountDao = dao(ConnectedAccountDao::class.java) { ConnectedAccountDao(this) }
    fun boundedDeviceDao(): BoundedDeviceDao = dao(BoundedDeviceDao::class.java) { BoundedDeviceDao(this) }
    fun standAloneTransactionDao(): StandAloneTransactionDao = dao(StandAloneTransactionDao::class.java) { StandAloneTransactionDao(this) }

    // --- transaksi DAOs (part B) ---
    fun jualDao(): JualDao = dao(JualDao::class.java) { JualDao(this) }
    fun jualVoidDao(): JualVoidDao = dao(JualVoidDao::class.java) { JualVoidDao(this) }
    fun diskonOverrideDao(): DiskonOverrideDao = dao(DiskonOverrideDao::class.java) { DiskonOverrideDao(this) }
    fun tempTransaksiDao(): TempTransaksiDao = dao(TempTransaksiDao::class.java) { TempTransaksiDao(this) }
    fun returJualDao(): ReturJualDao = dao(ReturJualDao::class.java) { ReturJualDao(this) }
    fun returBeliDao(): ReturBeliDao = dao(ReturBeliDao::class.java) { ReturBeliDao(this) }
    fun beliDao(): BeliDao = dao(BeliDao::class.java) { BeliDao(this) }
    fun uangMukaSupplierDao(): UangMukaSupplierDao = dao(UangMukaSupplierDao::class.java) { UangMukaSupplierDao(this) }
    fun hutangDao(): HutangDao = dao(HutangDao::class.java) { HutangDao(this) }
    fun piutangDao(): PiutangDao = dao(PiutangDao::class.java) { PiutangDao(this) }
    fun ocrResolverDao(): OcrResolverDao = dao(OcrResolverDao::class.java) { OcrResolverDao(this) }
    fun bilyetGiroDao(): BilyetGiroDao = dao(BilyetGiroDao::class.java) { BilyetGiroDao(this) }
    fun expedisiDao(): ExpedisiDao = dao(ExpedisiDao::class.java) { ExpedisiDao(this) }
    fun hutangExpedisiDao(): HutangExpedisiDao = dao(HutangExpedisiDao::class.java) { HutangExpedisiDao(this) }
    fun jurnalDao(): JurnalDao = dao(JurnalDao::class.java) { JurnalDao(this) }
    fun saldoAkunDao(): SaldoAkunDao = dao(SaldoAkunDao::class.java) { SaldoAkunDao(this) }
    fun periodStatusDao(): PeriodStatusDao = dao(PeriodStatusDao::class.java) { PeriodStatusDao(this) }
    fun productionOrderDao(): ProductionOrderDao = dao(ProductionOrderDao::class.java) { ProductionOrderDao(this) }
    fun productionResultDao(): ProductionResultDao = dao(ProductionResultDao::class.java) { ProductionResultDao(this) }
    fun productionMaterialUseDao(): ProductionMaterialUseDao = dao(ProductionMaterialUseDao::class.java) { ProductionMaterialUseDao(this) }
    fun productionOverheadCostDao(): ProductionOverheadCostDao = dao(ProductionOverheadCostDao::class.java) { ProductionOverheadCostDao(this) }
    fun billOfMaterialsDao(): BillOfMaterialsDao = dao(BillOfMaterialsDao::class.java) { BillOfMaterialsDao(this) }
    fun rekananDao(): RekananDao = dao(RekananDao::class.java) { RekananDao(this) }
    fun transferStockDao(): TransferStockDao = dao(TransferStockDao::class.java) { TransferStockDao(this) }
    fun stockOpnameDao(): StockOpnameDao = dao(StockOpnameDao::class.java) { StockOpnameDao(this) }
    fun biayaOperasionalDao(): BiayaOperasionalDao = dao(BiayaOperasionalDao::class.java) { BiayaOperasionalDao(this) }
    fun restoCartDao(): RestoCartDao = dao(RestoCartDao::class.java) { RestoCartDao(this) }
    fun orderRestoranDao(): OrderRestoranDao = dao(OrderRestoranDao::class.java) { OrderRestoranDao(this) }
    fun orderItemNoteDao(): OrderItemNoteDao = dao(OrderItemNoteDao::class.java) { OrderItemNoteDao(this) }
    fun reservasiDao(): ReservasiDao = dao(ReservasiDao::class.java) { ReservasiDao(this) }
    fun barangRestoranDao(): BarangRestoranDao = dao(BarangRestoranDao::class.java) { BarangRestoranDao(this) }
    fun moPulPriceListDao(): MoPulPriceListDao = dao(MoPulPriceListDao::class.java) { MoPulPriceListDao(this) }
    fun mopulPricelistPostpaidDao(): MopulPricelistPostpaidDao = dao(MopulPricelistPostpaidDao::class.java) { MopulPricelistPostpaidDao(this) }
    fun mopulPrepaidDao(): MopulPrepaidDao = dao(MopulPrepaidDao::class.java) { MopulPrepaidDao(this) }
    fun mopulPostpaidDao(): MopulPostpaidDao = dao(MopulPostpaidDao::class.java) { MopulPostpaidDao(this) }
}
