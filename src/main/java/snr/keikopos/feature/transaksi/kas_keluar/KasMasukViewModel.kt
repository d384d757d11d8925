/*
 * Holds the form and the history of one cash journal module, in-flow or out-flow depending on
 * isKeluar, as a single Compose state object that every handler replaces with a copy. Field edits
 * fill kasTrx, and saveTransaction validates it. When the session lacks the permission, the save
 * detours through openAuth and confirmAuth. It then writes a two-line journal on a background
 * scope and refreshes the history. loadHistory rebuilds the list from all journal heads of this
 * module, narrowed by the date range and search term that the filter handlers set before calling
 * it.
 */
package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.time.Clock
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.shared.AuthState
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.mapLabelToDateFilter
import snr.keikopos.util.resolveDateRange

/** One cash transaction: the form being filled, or a row of the history. */
data class KasTrx(
    val noTrx: String? = null,
    val tanggal: String? = null,
    val kodeAkun: String? = null,
    val namaAkun: String? = null,
    val jumlah: Double? = null,
    val keterangan: String? = null,
)

/**
 * Screen state for KasMasukViewModel. historyStartDate and historyEndDate hold the range from
 * resolveDateRange, and historyDateFilter holds one of historyDateOptions, where "Custom" means
 * the range came from applyCustomDateRange.
 */
data class KasMasukState(
    val kasTrx: KasTrx = KasTrx(),
    val isSaving: Boolean = false,
    val isLoading: Boolean = false,
    val errorMessage: String? = null,
    val showSuccessDialog: Boolean = false,
    val focusTarget: FocusTarget? = null,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info,
    val authState: AuthState = AuthState(),
    val historyList: List<KasTrx> = emptyList(),
    val historyStartDate: String = "",
    val historyEndDate: String = "",
    val historyDateOptions: List<String> = listOf("Hari Ini", "Minggu Ini", "Bulan Ini", "Bulan Lalu", "Custom"),
    val historyDateFilter: String = "Hari Ini",
    val searchTerm: String = "",
    val totalSum: Double = 0.0,
    /** "Kas Masuk" or "Kas Keluar". */
    val judul: String = "Kas Masuk",
) {
    /**
     * Field the screen should focus next. Handlers set it after a choice or a failed check, and
     * updateFocusTarget writes it directly, null included.
     */
    enum class FocusTarget { KODE_AKUN, JUMLAH, KETERANGAN }
}

/**
 * Kas Masuk (journal: Debit Kas, Kredit akun sumber) or, with [isKeluar], Kas Keluar (Debit akun
 * tujuan, Kredit Kas). Each transaction is one journal with refSumber "KM"/"KK"; the kas account
 * is the Connected Account "KAS". A user without the menu permission needs an authorization.
 */
class KasMasukViewModel(
    repositorySwitcher: RepositorySwitcher,
    private val sessionManager: SessionManager,
    val isKeluar: Boolean = false,
) {
    private val jurnalRepository = repositorySwitcher.jurnalRepository
    private val connectedAccountRepository = repositorySwitcher.connectedAccountRepository
    private val userRepository = repositorySwitcher.userRepository
    private val hakAksesRepository = repositorySwitcher.hakAksesRepository
    private val db = repositorySwitcher.db
    /**
     * Background scope for saves and history loads. SupervisorJob keeps one failed child from
     * cancelling the others, and both launchers catch their own exceptions.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** "KM" or "KK": journal source, number prefix and menu permission. */
    val modul: String = if (isKeluar) "KK" else "KM"
    val judul: String = if (isKeluar) "Kas Keluar" else "Kas Masuk"
    private val permission = if (isKeluar) "KasKeluar" else "KasMasuk"

    /**
     * Replaced as a whole on every change, never mutated, so Compose sees each update. It is
     * written from the background scope as well as from UI callbacks.
     */
    var state by mutableStateOf(initialState())
        private set

    /** Set when an authorization allowed the next save. */
    private var authorized = false
    /**
     * The latest history load, kept so loadHistory can cancel it before starting another.
     */
    private var historyJob: Job? = null

    /**
     * Starts with the "Hari Ini" range computed from today, a transaction dated now, and the
     * module title, so state.judul matches judul.
     */
    private fun initialState(): KasMasukState {
        val range = resolveDateRange(mapLabelToDateFilter("Hari Ini"), today(), null, null)
        return KasMasukState(
            kasTrx = KasTrx(tanggal = DateTimeUtils.getCurrentDateTimeString()),
            historyStartDate = range.from,
            historyEndDate = range.to,
            judul = judul,
        )
    }

    /**
     * Today's date in the system time zone, the reference day for the preset date filters.
     */
    private fun today(): LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())

    /**
     * Choosing an account moves focus to the amount field, the next required input.
     */
    fun onKodeAkunSelected(kode: String, nama: String) {
        state = state.copy(kasTrx = state.kasTrx.copy(kodeAkun = kode, namaAkun = nama), focusTarget = KasMasukState.FocusTarget.JUMLAH)
    }

    fun onJumlahChange(jumlah: Double) {
        state = state.copy(kasTrx = state.kasTrx.copy(jumlah = jumlah))
    }

    fun onKeteranganChange(keterangan: String) {
        state = state.copy(kasTrx = state.kasTrx.copy(keterangan = keterangan))
    }

    fun updateFocusTarget(target: KasMasukState.FocusTarget?) {
        state = state.copy(focusTarget = target)
    }

    fun consumeToast() {
        state = state.copy(toastMessage = null)
    }

    fun clearError() {
        state = state.copy(errorMessage = null)
    }

    /**
     * Clears the form for the next entry with a fresh timestamp and puts focus back on the
     * account. History, filters and search term are kept.
     */
    fun resetForNewTransaction() {
        state = state.copy(
            kasTrx = KasTrx(tanggal = DateTimeUtils.getCurrentDateTimeString()),
            showSuccessDialog = false,
            errorMessage = null,
            focusTarget = KasMasukState.FocusTarget.KODE_AKUN,
        )
    }

    private fun toast(message: String, level: ToastLevel) {
        state = state.copy(toastMessage = message, toastLevel = level)
    }

    /** Checks the form, asks for an authorization when needed, then writes the journal. */
    fun saveTransaction() {
        // Ignores repeated taps while a save is running. isSaving is cleared only when the
        // background save finishes or fails.
        if (state.isSaving) return
        val trx = state.kasTrx
        when {
            trx.kodeAkun.isNullOrBlank() -> {
                toast("Pilih kode akun terlebih dahulu", ToastLevel.Warning)
                state = state.copy(focusTarget = KasMasukState.FocusTarget.KODE_AKUN)
                return
            }
            (trx.jumlah ?: 0.0) <= 0.0 -> {
                toast("Jumlah harus lebih dari 0", ToastLevel.Warning)
                state = state.copy(focusTarget = KasMasukState.FocusTarget.JUMLAH)
                return
            }
        }
        // A save passes with either the session's own permission for this module or a fresh
        // authorization. Otherwise the authorization dialog opens, and confirmAuth calls this
        // method again.
        if (!authorized && sessionManager.currentHakAkses?.hasPermission(permission) != true) {
            openAuth()
            return
        }
        // Consumes the authorization before the save starts, so the next transaction is checked
        // again.
        authorized = false
        state = state.copy(isSaving = true)
        scope.launch {
            try {
                // save runs on the Default dispatcher. Any exception it throws, including the
                // require failures, lands in the catch below.
                val noTrx = save(trx)
                // Keeps the saved transaction, now with its number, in the form so the success
                // dialog can show it; resetForNewTransaction starts a new one.
                state = state.copy(
                    isSaving = false,
                    showSuccessDialog = true,
                    kasTrx = trx.copy(noTrx = noTrx),
                    toastMessage = "$judul $noTrx tersimpan",
                    toastLevel = ToastLevel.Success,
                )
                // Refreshes the history so the new journal appears if it falls within the current
                // filter.
                loadHistory()
            } catch (e: Exception) {
                // The same message goes to both the error field and the toast. An exception
                // without a message shows the generic text.
                state = state.copy(isSaving = false, errorMessage = e.message ?: "Gagal menyimpan", toastMessage = e.message ?: "Gagal menyimpan", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Builds and stores one balanced journal and returns its number. It needs a Connected Account
     * whose functionCode is KAS, ignoring case, and an unlocked period; either failure throws
     * IllegalArgumentException with the require text.
     */
    private fun save(trx: KasTrx): String {
        val kasAkun = connectedAccountRepository.getAllConnectedAccounts()
            .firstOrNull { it.functionCode.equals("KAS", ignoreCase = true) }?.kodeAkun.orEmpty()
        require(kasAkun.isNotBlank()) { "Akun KAS belum diatur di Connected Account" }
        // A missing or blank date falls back to now.
        val tanggal = trx.tanggal?.takeIf { it.isNotBlank() } ?: DateTimeUtils.getCurrentDateTimeString()
        // The month is read from characters 5 and 6 and the year from the first four, which fits
        // text shaped yyyy-MM-dd. Non-digits there give 0, and a string shorter than 7 characters
        // makes substring throw.
        val bulan = tanggal.substring(5, 7).toIntOrNull() ?: 0
        val tahun = tanggal.take(4).toIntOrNull() ?: 0
        // Saving is refused only when a period row exists and is locked; a month with no row
        // counts as open.
        require(db.periodStatusDao().selectByPeriod(bulan, tahun)?.isLocked != true) {
            "Periode $bulan/$tahun sudah tutup buku"
        }
        val jumlah = trx.jumlah ?: 0.0
        // The generated journal number keeps what follows its first '-' and gets modul as its
        // prefix, so numbers carry KM- or KK-. Without a '-', the whole generated text follows the
        // prefix.
        val noTrx = "$modul-" + snr.keikopos.util.IdGenerator.generateTrxNo(snr.keikopos.util.TransactionType.JURNAL).substringAfter('-')
        // Account names fall back to the account code when the akun table has no row. kodeAkun is
        // non-null here because saveTransaction checked it before calling.
        val namaKas = db.akunDao().selectById(kasAkun)?.nama ?: kasAkun
        val namaAkun = trx.namaAkun ?: db.akunDao().selectById(trx.kodeAkun!!)?.nama ?: trx.kodeAkun!!
        val ket = trx.keterangan.orEmpty()
        // Head id, number and refId all equal the journal number. refSumber and kdKet both hold
        // modul, which loadHistory uses to find this module's journals.
        val head = JurnalHeadEntity(
            id = noTrx, noTrx = noTrx, tgl = tanggal, kdKet = modul, totalNominal = jumlah,
            keterangan = ket, refSumber = modul, refId = noTrx, isAuto = 0, isLunas = 1,
            userId = sessionManager.userId ?: "",
        )
        // Kas Masuk: Debit Kas, Kredit akun; Kas Keluar: Debit akun, Kredit Kas.
        val (debitKode, debitNama, kreditKode, kreditNama) =
            if (isKeluar) listOf(trx.kodeAkun!!, namaAkun, kasAkun, namaKas) else listOf(kasAkun, namaKas, trx.kodeAkun!!, namaAkun)
        val details = listOf(
            JurnalDetailEntity(id = "$noTrx-1", headId = noTrx, urutan = 1, kodeAkun = debitKode, namaAkun = debitNama, debet = jumlah, keterangan = ket),
            JurnalDetailEntity(id = "$noTrx-2", headId = noTrx, urutan = 2, kodeAkun = kreditKode, namaAkun = kreditNama, kredit = jumlah, keterangan = ket),
        )
        // The head and both lines go to the repository in one call.
        jurnalRepository.saveHeadAndDetails(head, details)
        return noTrx
    }

    /** Loads the transactions of this module in the chosen period, filtered by the search term. */
    fun loadHistory() {
        // Cancels any previous load job so that, as far as cancellation reaches, only the latest
        // filter or search term writes the list.
        historyJob?.cancel()
        state = state.copy(isLoading = true)
        historyJob = scope.launch {
            try {
                // The bounds are compared as text. The start keeps only its first 10 characters,
                // and an end of 10 characters or fewer gets " 23:59:59" appended, so a journal
                // timed late on the end day still passes.
                val from = state.historyStartDate.take(10)
                val to = state.historyEndDate.let { if (it.length <= 10) "$it 23:59:59" else it }
                val term = state.searchTerm.trim()
                // Loads every journal head and filters in memory, turning a 'T' in the stored date
                // into a space so it compares with the bounds. It then fetches the detail lines of
                // each remaining head one by one.
                val rows = jurnalRepository.getAllHeadList()
                    .filter { it.refSumber == modul }
                    .filter { val t = it.tgl.replace('T', ' '); t >= from && t <= to }
                    .filter { term.isBlank() || it.noTrx.contains(term, true) || it.keterangan.contains(term, true) }
                    .map { head ->
                        // The other account is the line that is not the kas side.
                        val line = jurnalRepository.getDetailsByHeadId(head.id)
                            .firstOrNull { if (isKeluar) it.debet > 0 else it.kredit > 0 }
                        KasTrx(head.noTrx, head.tgl, line?.kodeAkun, line?.namaAkun, head.totalNominal, head.keterangan)
                    }
                // totalSum adds up the head totals of the rows shown, treating a missing amount as
                // 0.
                state = state.copy(historyList = rows, totalSum = rows.sumOf { it.jumlah ?: 0.0 }, isLoading = false)
            } catch (e: Exception) {
                state = state.copy(isLoading = false, toastMessage = "Gagal memuat histori: ${e.message}", toastLevel = ToastLevel.Danger)
            }
        }
    }

    /**
     * Choosing "Custom" only records the label and waits for applyCustomDateRange to supply the
     * dates. Every preset recomputes the range from today and reloads.
     */
    fun onDateFilterChange(label: String) {
        state = state.copy(historyDateFilter = label)
        if (label == "Custom") return
        val range = resolveDateRange(mapLabelToDateFilter(label), today(), null, null)
        state = state.copy(historyStartDate = range.from, historyEndDate = range.to)
        loadHistory()
    }

    /**
     * The given dates go through resolveDateRange like a preset. The label switches to "Custom"
     * even if it was not chosen first.
     */
    fun applyCustomDateRange(from: String, to: String) {
        val range = resolveDateRange(mapLabelToDateFilter("Custom"), today(), from, to)
        state = state.copy(historyDateFilter = "Custom", historyStartDate = range.from, historyEndDate = range.to)
        loadHistory()
    }

    /**
     * Each keystroke restarts the history load, which matches the term against number or
     * description, ignoring case.
     */
    fun onSearchTermChange(term: String) {
        state = state.copy(searchTerm = term)
        loadHistory()
    }

    // ---- authorization by a user whose level has the permission ----

    private fun openAuth() {
        // Eligible approvers are active users whose level belongs to any hak akses that grants
        // this module's permission. The first one is preselected, and an empty list leaves none
        // selected.
        val levels = hakAksesRepository.getAllHakAkses().filter { it.hasPermission(permission) }.map { it.level }.toSet()
        val users = db.userDao().getActiveUsers().filter { it.level in levels }
        state = state.copy(authState = AuthState(isAuthVisible = true, authUsers = users, selectedAuthUser = users.firstOrNull()))
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user, authErrorMessage = null))
    }

    fun onAuthPasswordChange(password: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = password, authErrorMessage = null))
    }

    /** Validates the chosen user's password; on success the pending save goes on. */
    fun confirmAuth() {
        val auth = state.authState
        val user = auth.selectedAuthUser
        // Fails when no user is selected or the repository rejects the name and password pair. A
        // failure also clears the typed password.
        val valid = user != null && userRepository.validateUser(user.userName, auth.authPasswordInput) != null
        if (!valid) {
            state = state.copy(authState = auth.copy(authErrorMessage = "Password salah", authPasswordInput = ""))
            return
        }
        // Closes and resets the dialog, then retries the save with authorized set; the retry still
        // runs the form checks.
        state = state.copy(authState = AuthState())
        authorized = true
        saveTransaction()
    }

    /**
     * Closing drops the pending authorization, since authorized was never set, so the next save
     * asks again.
     */
    fun closeAuth() {
        state = state.copy(authState = AuthState())
    }
}
