/*
 * Holds the cash-count screen state and stores it as at most two rows per user per day: a MODAL
 * row for the opening cash and a SETORAN row for the counted pieces. On creation it loads the
 * active users and picks the session user; fetchDailyUserData then fills modal and the counts from
 * today's rows. Each save runs in a Main-scope coroutine, does its database work on the IO
 * dispatcher, sets isLoading and reports through message. A user without the permission triggers
 * openAuth in requestSetModal, which parks the save in pendingAuthAction until authorize accepts
 * another user's password.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.HitungKasDao
import snr.keikopos.db.entities.HitungKasEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.shared.repository.RepositorySwitcher
import kotlin.time.Clock

/**
 * Hitung kas kasir: modal awal di awal shift dan setoran (uang fisik per pecahan) di akhir
 * shift, per user per hari. Mengganti user atau menetapkan modal butuh hak "Editing", atau
 * otorisasi user lain yang memilikinya.
 */
class HitungKasViewModel(
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher
) {
    /** One banknote or coin value and how many pieces were counted. */
    data class Denomination(val nominal: Long, val count: String = "") {
        /**
         * A blank or non-numeric count counts as zero. For example, nominal 50000 with count "3"
         * gives 150000.0, and with "" gives 0.0.
         */
        val total: Double get() = nominal.toDouble() * (count.toLongOrNull() ?: 0L)
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the other coroutines in this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val dao = HitungKasDao(repositorySwitcher.db)

    /**
     * Starts with one empty entry per nominal, in NOMINALS order. Every later assignment keeps
     * this size and order, which index-based updates and lastIndex checks rely on.
     */
    var denominations by mutableStateOf(NOMINALS.map { Denomination(it) })
        private set
    var users by mutableStateOf<List<UserEntity>>(emptyList())
        private set
    /**
     * Setting this loads nothing by itself; fetchDailyUserData has to be called afterwards to show
     * that user's rows.
     */
    var selectedUser by mutableStateOf<UserEntity?>(null)
    /**
     * Set once in init. requestSetModal reads it to decide whether to save directly or ask for
     * authorization.
     */
    var canChangeUser by mutableStateOf(false)
        private set
    var modal by mutableStateOf("")
    /**
     * True once today's MODAL row exists for the selected user; while true, requestSetModal
     * refuses to save.
     */
    var isModalSet by mutableStateOf(false)
        private set
    var isLoading by mutableStateOf(false)
        private set
    /** Text and whether it is an error. */
    var message by mutableStateOf<Pair<String, Boolean>?>(null)
        private set
    var authState by mutableStateOf(AuthState())
        private set

    /**
     * Recomputed from the current denominations on every read.
     */
    val grandTotal: Double get() = denominations.sumOf { it.total }

    /**
     * Runs after a successful authorize. dismissAuth clears it, and so does a failed load of the
     * authorizing users.
     */
    private var pendingAuthAction: (() -> Unit)? = null

    init {
        // Null access rights count as having no permission.
        canChangeUser = sessionManager.currentHakAkses?.hasPermission(PERMISSION) == true
        scope.launch {
            try {
                val all = withContext(Dispatchers.IO) { repositorySwitcher.db.userDao().getActiveUsers() }
                users = all
                // Matches by user id first, then by user name, and finally falls back to the first
                // active user. The result is null only when the list is empty, and then
                // fetchDailyUserData returns at once.
                selectedUser = all.firstOrNull { it.userId == sessionManager.userId }
                    ?: all.firstOrNull { it.userName == sessionManager.userName }
                    ?: all.firstOrNull()
                fetchDailyUserData()
            } catch (e: Exception) {
                message = "Gagal memuat user: ${e.message}" to true
            }
        }
    }

    fun clearMessage() {
        message = null
    }

    fun updateCount(index: Int, value: String) {
        val digits = value.filter(Char::isDigit)
        // Replaces the whole list so Compose sees a new state value. An out-of-range index changes
        // nothing.
        denominations = denominations.mapIndexed { i, d -> if (i == index) d.copy(count = digits) else d }
    }

    /** Loads today's modal and setoran of the selected user. */
    fun fetchDailyUserData() {
        val user = selectedUser ?: return
        scope.launch {
            isLoading = true
            try {
                // today() is the ISO date string of the system's local time zone, the same key
                // that row() writes.
                val rows = withContext(Dispatchers.IO) { dao.selectByUserAndTanggal(user.userId, today()) }
                val modalRow = rows.firstOrNull { it.tipe == TIPE_MODAL }
                // The amount is shown without decimals: 150000.0 becomes "150000". With no MODAL
                // row the field is empty.
                modal = modalRow?.jumlah?.toLong()?.toString() ?: ""
                isModalSet = modalRow != null
                // Counts come from the SETORAN rincian. A day without setoran yields an empty map,
                // which clears every count in the grid.
                val counts = rows.firstOrNull { it.tipe == TIPE_SETORAN }?.let { parseRincian(it.rincian) } ?: emptyMap()
                // Rebuilt from NOMINALS, so any nominal stored in rincian but absent from NOMINALS
                // is not shown.
                denominations = NOMINALS.map { Denomination(it, counts[it]?.toString() ?: "") }
            } catch (e: Exception) {
                message = "Gagal memuat data kas: ${e.message}" to true
            } finally {
                isLoading = false
            }
        }
    }

    /** Sets today's opening cash; needs the "Editing" right or another user's authorization. */
    fun requestSetModal(onDone: () -> Unit) {
        // Unparseable text becomes 0.0, which the check below rejects.
        val jumlah = modal.toDoubleOrNull() ?: 0.0
        // Checks run in order: user, already set, amount, then permission. Only the last two
        // branches lead to saveModal.
        when {
            selectedUser == null -> message = "Pilih user kasir terlebih dahulu" to true
            isModalSet -> message = "Modal hari ini sudah ditetapkan" to true
            jumlah <= 0.0 -> message = "Isi modal awal terlebih dahulu" to true
            canChangeUser -> saveModal(jumlah, onDone)
            else -> openAuth { saveModal(jumlah, onDone) }
        }
    }

    private fun saveModal(jumlah: Double, onDone: () -> Unit) {
        val user = selectedUser ?: return
        scope.launch {
            isLoading = true
            try {
                // upsert uses the fixed id from row(), so each user and day has one MODAL row.
                withContext(Dispatchers.IO) { dao.upsert(row(user, TIPE_MODAL, jumlah, "")) }
                isModalSet = true
                message = "Modal awal ${user.userName} disimpan" to false
                // onDone runs only after a successful save, on the Main dispatcher.
                onDone()
            } catch (e: Exception) {
                message = "Gagal menyimpan modal: ${e.message}" to true
            } finally {
                isLoading = false
            }
        }
    }

    /** Saves the counted cash of today as the user's setoran (replacing an earlier count). */
    fun setSetoran(onDone: () -> Unit) {
        val user = selectedUser ?: run { message = "Pilih user kasir terlebih dahulu" to true; return }
        val total = grandTotal
        // A total of 0 means no pieces were entered, so nothing is saved.
        if (total <= 0.0) {
            message = "Isi jumlah lembar uang terlebih dahulu" to true
            return
        }
        scope.launch {
            isLoading = true
            try {
                // Only nominals with pieces are stored. For example, 3 of 50000 and 2 of 1000 give
                // "50000x3;1000x2", the form parseRincian reads back.
                val rincian = denominations.filter { (it.count.toLongOrNull() ?: 0L) > 0L }
                    .joinToString(";") { "${it.nominal}x${it.count}" }
                // The id is the same for each user and day, so a new count overwrites the earlier
                // SETORAN row.
                withContext(Dispatchers.IO) { dao.upsert(row(user, TIPE_SETORAN, total, rincian)) }
                message = "Setoran ${user.userName} disimpan" to false
                onDone()
            } catch (e: Exception) {
                message = "Gagal menyimpan setoran: ${e.message}" to true
            } finally {
                isLoading = false
            }
        }
    }

    fun print() {
        val printerName = sessionManager.printerName
        // A blank printer name or "None" is treated as no receipt printer configured.
        if (printerName.isBlank() || printerName == "None") {
            message = "Printer struk belum diatur di Pengaturan" to true
            return
        }
        // Characters per line: 48 when the width setting is "80", otherwise 32.
        val cpl = if (sessionManager.printerWidth == "80") 48 else 32
        val text = buildString {
            appendLine(center("HITUNG KAS", cpl))
            appendLine("Tanggal : ${today()}")
            appendLine("Kasir   : ${selectedUser?.userName ?: "-"}")
            appendLine("-".repeat(cpl))
            denominations.filter { (it.count.toLongOrNull() ?: 0L) > 0L }.forEach {
                // For example, "50.000 x 3" (10 chars) and "150.000" (7 chars) on 32 columns get
                // 15 spaces between them.
                appendLine(line("${fmt(it.nominal.toDouble())} x ${it.count}", fmt(it.total), cpl))
            }
            appendLine("-".repeat(cpl))
            appendLine(line("TOTAL", fmt(grandTotal), cpl))
            appendLine(line("Modal Awal", fmt(modal.toDoubleOrNull() ?: 0.0), cpl))
            // appendLine adds its own newline after these two, leaving trailing blank lines after
            // the text.
            appendLine("\n\n")
        }
        scope.launch {
            try {
                withContext(Dispatchers.IO) { getPrinterManager().printReceipt(printerName, text) }
                message = "Hitung kas dicetak" to false
            } catch (e: Exception) {
                message = "Gagal mencetak: ${e.message}" to true
            }
        }
    }

    // ── Authorization ─────────────────────────────────────────────────

    private fun openAuth(action: () -> Unit) {
        // Stored before the coroutine starts, so authorize can find it once the user confirms.
        pendingAuthAction = action
        scope.launch {
            try {
                val allowed = withContext(Dispatchers.IO) {
                    // Allowed authorizers are active users whose level belongs to an access entry
                    // that has the permission.
                    val levels = repositorySwitcher.db.hakAksesDao().getAllHakAkses()
                        .filter { it.hasPermission(PERMISSION) }.map { it.level }
                    repositorySwitcher.db.userDao().getActiveUsers().filter { it.level in levels }
                }
                // Opens the dialog with an empty password and the first allowed user preselected.
                // With no allowed users nothing is selected, and authorize then reports "Pilih
                // user".
                authState = AuthState(
                    isAuthVisible = true,
                    authUsers = allowed,
                    selectedAuthUser = allowed.firstOrNull(),
                    authPasswordInput = "",
                    authErrorMessage = null
                )
            } catch (e: Exception) {
                pendingAuthAction = null
                message = "Gagal memuat user otorisasi: ${e.message}" to true
            }
        }
    }

    fun updateAuthUsername(user: UserEntity) {
        // Picking another user clears the old error; the typed password is kept.
        authState = authState.copy(selectedAuthUser = user, authErrorMessage = null)
    }

    fun updateAuthPassword(value: String) {
        authState = authState.copy(authPasswordInput = value)
    }

    fun authorize() {
        val user = authState.selectedAuthUser ?: run {
            authState = authState.copy(authErrorMessage = "Pilih user")
            return
        }
        val password = authState.authPasswordInput
        scope.launch {
            val ok = withContext(Dispatchers.IO) {
                // A non-null result from validateUser counts as a correct password.
                repositorySwitcher.userRepository.validateUser(user.userName, password) != null
            }
            if (ok) {
                // Read before dismissAuth, because dismissAuth clears pendingAuthAction.
                val action = pendingAuthAction
                dismissAuth()
                action?.invoke()
            } else {
                authState = authState.copy(authErrorMessage = "Password salah")
            }
        }
    }

    fun dismissAuth() {
        pendingAuthAction = null
        authState = authState.copy(isAuthVisible = false, authPasswordInput = "", authErrorMessage = null)
    }

    // ── Helpers ───────────────────────────────────────────────────────

    private fun row(user: UserEntity, tipe: String, jumlah: Double, rincian: String): HitungKasEntity {
        val tanggal = today()
        // The id is tipe-userId-date, for example "MODAL-" plus the user id and today's date.
        // upsert relies on it to keep one row per type, user and day.
        return HitungKasEntity(
            id = "$tipe-${user.userId}-$tanggal",
            tanggal = tanggal,
            tipe = tipe,
            userId = user.userId,
            userName = user.userName,
            jumlah = jumlah,
            rincian = rincian,
            terminalId = sessionManager.terminalId,
            lokasi = sessionManager.lokasi,
            createdBy = sessionManager.userName ?: "",
            createdAt = Clock.System.now().toEpochMilliseconds()
        )
    }

    private fun today(): String =
        Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date.toString()

    /**
     * Splits on ';' and then on 'x'. Parts without exactly one 'x', or with a non-numeric nominal,
     * are skipped, and a non-numeric count becomes 0. An empty string gives an empty map, and for
     * a repeated nominal the last count wins.
     */
    private fun parseRincian(rincian: String): Map<Long, Long> =
        rincian.split(";").mapNotNull { part ->
            val (n, c) = part.split("x").takeIf { it.size == 2 } ?: return@mapNotNull null
            val nominal = n.toLongOrNull() ?: return@mapNotNull null
            nominal to (c.toLongOrNull() ?: 0L)
        }.toMap()

    /**
     * Grouping follows the default locale, and any commas are then turned into dots, so "150,000"
     * becomes "150.000".
     */
    private fun fmt(v: Double): String = "%,.0f".format(v).replace(',', '.')

    /**
     * Keeps at least one space, so when the two texts exceed cpl the line runs past the width.
     */
    private fun line(left: String, right: String, cpl: Int): String =
        left + " ".repeat((cpl - left.length - right.length).coerceAtLeast(1)) + right

    /**
     * Pads only on the left. For example, "HITUNG KAS" (10 chars) on 32 columns gets 11 spaces.
     */
    private fun center(text: String, cpl: Int): String =
        " ".repeat(((cpl - text.length) / 2).coerceAtLeast(0)) + text

    companion object {
        const val TIPE_MODAL = "MODAL"
        const val TIPE_SETORAN = "SETORAN"
        private const val PERMISSION = "Editing"
        /**
         * Banknote and coin values from highest to lowest; the grid, the saved rincian and the
         * printout all follow this order.
         */
        val NOMINALS: List<Long> = listOf(100000, 50000, 20000, 10000, 5000, 2000, 1000, 500, 200, 100)
    }
}
