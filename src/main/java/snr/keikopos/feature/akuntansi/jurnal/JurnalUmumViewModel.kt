/*
 * Manages the manual general-journal screen: saving a journal head with its numbered detail lines,
 * loading and searching the history, showing one journal's lines, and deleting. Each action
 * replaces one immutable state snapshot, most of them from coroutines on a Default-dispatcher
 * scope. Editing takes two steps: editHistory records editingHeadId, and the next saveJurnal
 * reuses it as the transaction number and then clears it. Failures become snackbar messages
 * instead of exceptions, and the UI resets them through consumeToast and clearSaveSuccess.
 */
package snr.keikopos.feature.akuntansi.jurnal

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.JurnalDetailEntity
import snr.keikopos.db.entities.JurnalHeadEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.JurnalRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType

class JurnalUmumViewModel(repositorySwitcher: RepositorySwitcher, private val sessionManager: SessionManager) {

    private val jurnalRepository = repositorySwitcher.jurnalRepository
    /**
     * The SupervisorJob keeps one failed launch from cancelling the other coroutines started on
     * this scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Backed by Compose state, so composables reading state recompose after each setState.
     */
    private var stateHolder by mutableStateOf(JurnalUmumState())
    val state: JurnalUmumState get() = stateHolder
    private fun setState(newState: JurnalUmumState) { stateHolder = newState }

    fun saveJurnal(keterangan: String, rows: List<JurnalRow>) {
        scope.launch {
            setState(state.copy(isLoading = true))
            try {
                // Editing keeps the number, so the lines of the edited journal are replaced.
                val noTrx = state.editingHeadId ?: IdGenerator.generateTrxNo(TransactionType.JURNAL)
                // Local date-time truncated to seconds (yyyy-MM-ddTHH:mm:ss)
                val tgl = Instant.fromEpochMilliseconds(Clock.System.now().toEpochMilliseconds())
                    .toLocalDateTime(TimeZone.currentSystemDefault())
                    .toString().take(19)
                // With no session user the journal is stored with an empty user id.
                val userId = sessionManager.userId ?: ""
                // The total is the debit column only; rows with debits 100 and 0 and credits 0 and
                // 100 give 100.
                val totalNominal = rows.sumOf { it.debet }

                // The id and noTrx are the same value, and isAuto 0 marks the entry as manual,
                // which is what editHistory and deleteJurnal check before acting.
                val head = JurnalHeadEntity(
                    id = noTrx,
                    noTrx = noTrx,
                    tgl = tgl,
                    kdKet = "Manual",
                    totalNominal = totalNominal,
                    keterangan = keterangan,
                    refSumber = "Manual",
                    refId = "",
                    isAuto = 0,
                    isLunas = 0,
                    userId = userId
                )

                // Line ids derive from the number and position: for number X with three rows they
                // are X-1, X-2 and X-3, with urutan 1 to 3 keeping the order.
                val details = rows.mapIndexed { index, row ->
                    JurnalDetailEntity(
                        id = "$noTrx-${index + 1}",
                        headId = noTrx,
                        urutan = index + 1,
                        kodeAkun = row.kodeAkun,
                        namaAkun = row.namaAkun,
                        debet = row.debet,
                        kredit = row.kredit,
                        keterangan = row.keterangan
                    )
                }

                jurnalRepository.saveHeadAndDetails(head, details)
                // Clearing editingHeadId makes the next save generate a fresh number instead of
                // overwriting this journal again.
                setState(state.copy(
                    isLoading = false,
                    saveSuccess = true,
                    editingHeadId = null,
                    snackbarMessage = "Jurnal berhasil disimpan: $noTrx",
                    snackbarType = ToastLevel.Success
                ))
            } catch (e: Exception) {
                // editingHeadId is left as it was, so a retried save still targets the same
                // journal, and saveSuccess stays unset.
                setState(state.copy(
                    isLoading = false,
                    snackbarMessage = "Gagal menyimpan: ${e.message}",
                    snackbarType = ToastLevel.Danger
                ))
            }
        }
    }

    fun editHistory(head: JurnalHeadEntity) {
        // Automatic journals are refused before any repository call, with only a warning shown.
        if (head.isAuto == 1) {
            setState(state.copy(
                snackbarMessage = "Jurnal auto tidak bisa diedit",
                snackbarType = ToastLevel.Warning
            ))
            return
        }
        scope.launch {
            try {
                val details = jurnalRepository.getDetailsByHeadId(head.id)
                // isExpanding is false here, unlike loadDetails, which sets it true for the same
                // two fields.
                setState(state.copy(
                    editingHeadId = head.id,
                    expandedHeadData = head,
                    expandedDetails = details,
                    isExpanding = false
                ))
            } catch (e: Exception) {
                setState(state.copy(
                    snackbarMessage = "Gagal memuat detail: ${e.message}",
                    snackbarType = ToastLevel.Danger
                ))
            }
        }
    }

    fun deleteJurnal(head: JurnalHeadEntity) {
        if (head.isAuto == 1) {
            setState(state.copy(
                snackbarMessage = "Jurnal auto tidak bisa dihapus",
                snackbarType = ToastLevel.Warning
            ))
            return
        }
        scope.launch {
            try {
                jurnalRepository.deleteHead(head.id)
                setState(state.copy(
                    snackbarMessage = "Jurnal berhasil dihapus",
                    snackbarType = ToastLevel.Success
                ))
                // Reloads the list through a new coroutine so the deleted head disappears, keeping
                // the current search filter.
                loadHistory()
            } catch (e: Exception) {
                setState(state.copy(
                    snackbarMessage = "Gagal menghapus: ${e.message}",
                    snackbarType = ToastLevel.Danger
                ))
            }
        }
    }

    fun loadHistory() {
        scope.launch {
            setState(state.copy(isLoadingHistory = true))
            try {
                val heads = jurnalRepository.getAllHeadList()
                // Filtering runs in memory over the full list, as a case-insensitive substring
                // match on noTrx or keterangan; a query of only spaces counts as blank and returns
                // everything.
                val filtered = if (state.searchQuery.isBlank()) heads
                else heads.filter {
                    it.noTrx.contains(state.searchQuery, ignoreCase = true) ||
                            it.keterangan.contains(state.searchQuery, ignoreCase = true)
                }
                setState(state.copy(history = filtered, isLoadingHistory = false))
            } catch (e: Exception) {
                setState(state.copy(
                    isLoadingHistory = false,
                    snackbarMessage = "Gagal memuat histori: ${e.message}",
                    snackbarType = ToastLevel.Danger
                ))
            }
        }
    }

    /**
     * The query is stored synchronously before loadHistory launches, so the reload filters with
     * the new text; each change triggers a full reload.
     */
    fun onSearchChanged(query: String) {
        setState(state.copy(searchQuery = query))
        loadHistory()
    }

    fun loadDetails(headId: String) {
        scope.launch {
            try {
                // If no head matches the id, the coroutine ends without changing state or showing
                // a message.
                val head = jurnalRepository.getHeadById(headId) ?: return@launch
                val details = jurnalRepository.getDetailsByHeadId(headId)
                setState(state.copy(expandedHeadData = head, expandedDetails = details, isExpanding = true))
            } catch (e: Exception) {
                setState(state.copy(
                    snackbarMessage = "Gagal memuat detail: ${e.message}",
                    snackbarType = ToastLevel.Danger
                ))
            }
        }
    }

    fun closeDetail() {
        // editingHeadId is not touched, so closing the detail view leaves a pending edit in place.
        setState(state.copy(expandedHeadData = null, expandedDetails = emptyList(), isExpanding = false))
    }

    /**
     * Only the message is cleared; snackbarType keeps its last value until the next message sets
     * it.
     */
    fun consumeToast() { setState(state.copy(snackbarMessage = null)) }
    fun clearSaveSuccess() { setState(state.copy(saveSuccess = false)) }
}
