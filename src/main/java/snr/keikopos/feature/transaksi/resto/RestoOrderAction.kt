package snr.keikopos.feature.transaksi.resto

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.db.entities.JualVoidEntity
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.db.entities.OrderItemNoteEntity
import snr.keikopos.db.entities.OrderRestoranEntity
import snr.keikopos.shared.repository.JualRepository
import snr.keikopos.util.DateTimeUtils

/**
 * Action facade for Restaurant/F&B Order.
 *
 * Encapsulates the save/void/history logic for F&B orders.
 * The sale itself is written through JualRepository.saveTransaction().
 */
object RestoOrderAction {

    private val db get() = DatabaseHelper.database
    private val jualRepository: JualRepository get() = RepositoryHelper.getJualRepository()
    private val mejaDao get() = db.mejaDao()
    private val orderRestoranDao get() = db.orderRestoranDao()
    private val orderItemNoteDao get() = db.orderItemNoteDao()
    private val jualDao get() = db.jualDao()
    private val jualVoidDao get() = db.jualVoidDao()

    /**
     * Save a new F&B order to the database.
     *
     * The sale is written via [JualRepository.saveTransaction]; item notes,
     * the restaurant order and the table status are stored afterwards.
     */
    suspend fun saveOrder(
        cartItems: List<CartItem>,
        meja: MejaEntity?,
        tipeOrder: String,
        namaPelayan: String,
        subtotal: Double,
        pajakDaerah: Double,
        service: Double,
        ppn: Double,
        grandTotal: Double,
        metodeBayar: String,
        jumlahBayar: Double,
        bank: String? = null,
        noKartu: String? = null,
        customer: String? = null,
        discAkhir: Double = 0.0,
        cashAmount: Double = 0.0,
        cardAmount: Double = 0.0,
        porsi: Double = 1.0,
        lokasi: String? = null
    ): Result<Pair<String, List<String>>> {
        return try {
            // Paying less than the total is refused before anything is written.
            if (jumlahBayar < grandTotal) {
                throw IllegalArgumentException("Pembayaran kurang dari total (Rp ${snr.keikopos.global.formatCurrency(grandTotal)})")
            }
            val currentDate = DateTimeUtils.getCurrentDateTimeString()
            // The number is the current millisecond, so two orders saved in the same millisecond
            // get the same noTrx; every detail id, note and restaurant order below is keyed on it.
            val noTrx = "FB-${System.currentTimeMillis()}"
            val tunaiDB = cashAmount
            val nonTunaiDB = cardAmount
            // Change is worked out only from the cash part. Example: grandTotal 85000, cashAmount
            // 100000 gives 15000; a cash amount below the total gives 0, never a negative value.
            val kembali = if (cashAmount > 0) (cashAmount - grandTotal).coerceAtLeast(0.0) else 0.0
            // pajakDaerah + service disimpan di kolom pajak
            val pajakService = pajakDaerah + service

            // Buat JualHeadModel
            val head = snr.keikopos.models.JualHeadModel(
                id = noTrx,
                noTrx = noTrx,
                noRef = noTrx,
                tanggal = currentDate,
                customer = customer,
                total = grandTotal,
                ppnRate = 0.0,
                discAkhir = discAkhir,
                charge = pajakService,
                bayar = jumlahBayar,
                sisa = (grandTotal - jumlahBayar).coerceAtLeast(0.0),
                lunas = jumlahBayar >= grandTotal,
                tunai = tunaiDB,
                nonTunai = nonTunaiDB,
                bank = bank,
                change = kembali,
                dpp = subtotal,
                ppnAmount = ppn,
                totalBayar = grandTotal,
                metodeBayar = metodeBayar
            )

            // Build detail list
            val details = cartItems.mapIndexed { index, item ->
                snr.keikopos.models.JualDetailModel(
                    uniqueKey = "${noTrx}-${index + 1}",
                    noTransaksi = noTrx,
                    tanggal = currentDate,
                    nomor = index + 1,
                    kodeBarang = item.kodeBarang,
                    namaBarang = item.namaBarang,
                    hpp = 0.0,
                    harga = item.harga,
                    discount = 0.0,
                    // porsi < 1 is one person's share of an evenly split bill
                    qty = item.qty * porsi,
                    subDiscount = 0.0,
                    subTotal = item.harga * item.qty * porsi,
                    lokasi = lokasi
                )
            }

            // Write head and details through the repository
            jualRepository.saveTransaction(head, details)

            // Save per-item catatan (kitchen notes)
            cartItems.forEachIndexed { index, item ->
                if (item.catatan.isNotBlank()) {
                    // Notes are written only after saveTransaction has returned, and are not in
                    // the same transaction. If a later write throws, the sale stays stored while
                    // the notes, the order row or the table status are missing. itemIndex matches
                    // urutanDetail (1-based) of the detail at the same cart position.
                    orderItemNoteDao.upsert(OrderItemNoteEntity(
                        id = java.util.UUID.randomUUID().toString(),
                        parentTrxId = noTrx,
                        itemIndex = index + 1,
                        catatan = item.catatan
                    ))
                }
            }

            // Buat OrderRestoranEntity
            orderRestoranDao.upsert(OrderRestoranEntity(
                id = java.util.UUID.randomUUID().toString(),
                noTrx = noTrx,
                tipeOrder = tipeOrder,
                noMeja = meja?.nomor,
                namaPelayan = namaPelayan,
                status = "DITERIMA",
                timestamp = currentDate
            ))

            // Update meja status
            if (meja != null) {
                mejaDao.updateStatus(meja.id, "TERISI")
            }

            // Items whose stock at the location is used up after this sale; they do not block it.
            val warnings = cartItems.map { it.kodeBarang }.distinct().mapNotNull { kode ->
                db.stockDao().selectByKodeAndLokasi(kode, lokasi?.takeIf { it.isNotBlank() } ?: "TK")
                    ?.takeIf { it.stok <= 0.0 }
                    ?.let { "${it.nama ?: kode} (sisa ${snr.keikopos.global.formatQty(it.stok)})" }
            }
            Result.success(noTrx to warnings)
        } catch (e: Exception) {
            // Errors are only printed and returned as a failure; the writes already made are not
            // undone.
            println("Error saving resto order: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Void (batalkan) a draft or completed order.
     * Resets meja status to KOSONG and deletes the saved transaction, if any.
     */
    suspend fun voidOrder(
        meja: MejaEntity?,
        noTrx: String,
        reason: String,
        userId: String = ""
    ): Result<Unit> {
        return try {
            // Reset meja
            if (meja != null) {
                // The table is freed before the sale is deleted, so a failing delete still leaves
                // the table marked KOSONG.
                mejaDao.updateStatus(meja.id, "KOSONG")
            }

            // Jika sudah ada noTrx (draft sudah tersimpan), hapus transaksi
            if (noTrx.isNotBlank()) {
                // A blank noTrx means nothing was stored yet, so only the table is reset.
                val head = jualDao.selectHeadByNoTrx(noTrx)
                jualRepository.deleteTransaction(noTrx)
                // Logged so the void reaches the void report
                jualVoidDao.upsert(JualVoidEntity(
                    id = java.util.UUID.randomUUID().toString(),
                    tipe = "VOID",
                    refId = noTrx,
                    nilai = head?.total ?: 0.0,
                    customer = head?.customer,
                    dieksekusiOleh = userId,
                    alasan = reason,
                    createdAt = DateTimeUtils.getCurrentDateTimeString()
                ))
            }

            Result.success(Unit)
        } catch (e: Exception) {
            println("Error voiding resto order: ${e.message}")
            e.printStackTrace()
            Result.failure(e)
        }
    }

    /**
     * Void untuk order yang masih DRAFT — reset meja saja,
     * TIDAK masuk ke laporan Void.
     */
    suspend fun voidDraftOrder(meja: MejaEntity?) {
        // Unlike voidOrder, no transaction is deleted, so a draft void leaves nothing to report
        // and does not catch errors from the status update.
        meja?.let {
            mejaDao.updateStatus(it.id, "KOSONG")
        }
    }

    /**
     * Load F&B history (header list) by date range.
     *
     * Returns List of [RestoHistoryItem].
     */
    suspend fun loadHistory(dari: String, sampai: String): Result<List<RestoHistoryItem>> {
        return try {
            // Filter F&B transactions by No TRX prefix
            val allHeads = jualDao.selectHeadsByPeriod(dari, sampai)
            // The "FB-" prefix set by saveOrder is the only marker that separates F&B sales from
            // other sales in the same head table; changing the prefix there hides those orders
            // from this history.
            val heads = allHeads.filter { it.noTrx.startsWith("FB-") }
            // Load all F&B orders at once, build map for fast lookup
            val allRestoOrders = orderRestoranDao.selectAll()
            // If several orders share a noTrx, the last one read wins.
            val restoMap = allRestoOrders.associateBy { it.noTrx }

            val items = heads.map { head ->
                val resto = restoMap[head.noTrx]

                // A head with no matching restaurant order still appears, with null table and
                // empty type and waiter.
                RestoHistoryItem(
                    noTrx = head.noTrx,
                    tanggal = head.tanggal ?: "",
                    total = head.total,
                    metodeBayar = head.metodeBayar ?: "",
                    isLunas = head.lunas == 1,
                    noMeja = resto?.noMeja,
                    tipeOrder = resto?.tipeOrder ?: "",
                    namaPelayan = resto?.namaPelayan ?: ""
                )
            }

            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Load detail items for a specific F&B transaction.
     */
    suspend fun loadHistoryDetail(noTrx: String): Result<List<HistoryDetailItem>> {
        return try {
            val details = jualDao.selectDetailsByNoTrx(noTrx)
            // Rows with isDeleted set to 1 are left out; a null isDeleted counts as not deleted.
            val items = details
                .filter { it.isDeleted != 1 }
                .map { d ->
                    HistoryDetailItem(
                        namaBarang = d.namaBarang ?: "",
                        qty = d.qty ?: 0.0,
                        harga = d.harga ?: 0.0,
                        subTotal = d.subTotal ?: 0.0
                    )
                }
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
