package snr.keikopos.feature.akuntansi.connected_account

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import snr.keikopos.db.entities.AkunEntity
import snr.keikopos.db.entities.ConnectedAccountEntity
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.RepositorySwitcher

/** What ConnectedAccountScreen shows: the function-to-account links, the CoA accounts and the edit sheet. */
data class ConnectedAccountState(
    val isLoading: Boolean = true,
    val allAccounts: List<ConnectedAccountEntity> = emptyList(),
    val allAkun: List<AkunEntity> = emptyList(),
    val showEditDialog: Boolean = false,
    val editingItem: ConnectedAccountEntity? = null,
    val isEditMode: Boolean = false,
    val isSaving: Boolean = false,
    val toastMessage: String? = null,
    val toastLevel: ToastLevel = ToastLevel.Info
)

/**
 * Loads the connected accounts and the CoA accounts, and saves one link at a time. A link may only
 * point at an account that exists in the CoA, and one function code has one link.
 */
class ConnectedAccountViewModel(repositorySwitcher: RepositorySwitcher) {

    private val connectedAccountRepository = repositorySwitcher.connectedAccountRepository
    private val coARepository = repositorySwitcher.coARepository

    // SupervisorJob: one failed load or save does not cancel the next one.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    // Compose state, so the screen recomposes whenever a handler replaces the snapshot.
    private var stateHolder by mutableStateOf(ConnectedAccountState())
    val state: ConnectedAccountState get() = stateHolder

    init {
        load()
    }

    fun load() {
        scope.launch {
            stateHolder = stateHolder.copy(isLoading = true)
            try {
                val accounts = connectedAccountRepository.getAllConnectedAccounts().sortedBy { it.functionCode }
                val akun = coARepository.getAllAkun().first().sortedBy { it.kodeAkun }
                stateHolder = stateHolder.copy(isLoading = false, allAccounts = accounts, allAkun = akun)
            } catch (e: Exception) {
                stateHolder = stateHolder.copy(
                    isLoading = false,
                    toastMessage = "Gagal memuat connected account: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    fun onEdit(item: ConnectedAccountEntity) {
        stateHolder = stateHolder.copy(showEditDialog = true, editingItem = item, isEditMode = true)
    }

    fun onDismissDialog() {
        stateHolder = stateHolder.copy(showEditDialog = false, editingItem = null, isEditMode = false)
    }

    fun onSave(item: ConnectedAccountEntity) {
        if (stateHolder.isSaving) return
        val functionCode = item.functionCode.trim()
        val kodeAkun = item.kodeAkun.trim()
        if (functionCode.isBlank() || kodeAkun.isBlank()) {
            warn("Function code dan kode akun wajib diisi")
            return
        }
        if (stateHolder.allAkun.none { it.kodeAkun == kodeAkun }) {
            warn("Kode akun $kodeAkun tidak ada di CoA")
            return
        }
        if (stateHolder.allAccounts.any { it.functionCode.equals(functionCode, ignoreCase = true) && it.id != item.id }) {
            warn("Function code $functionCode sudah ada")
            return
        }
        stateHolder = stateHolder.copy(isSaving = true)
        scope.launch {
            try {
                connectedAccountRepository.saveConnectedAccount(item.copy(functionCode = functionCode, kodeAkun = kodeAkun))
                val accounts = connectedAccountRepository.getAllConnectedAccounts().sortedBy { it.functionCode }
                stateHolder = stateHolder.copy(
                    isSaving = false,
                    allAccounts = accounts,
                    showEditDialog = false,
                    editingItem = null,
                    isEditMode = false,
                    toastMessage = "Connected account $functionCode tersimpan",
                    toastLevel = ToastLevel.Success
                )
            } catch (e: Exception) {
                stateHolder = stateHolder.copy(
                    isSaving = false,
                    toastMessage = "Gagal menyimpan: ${e.message}",
                    toastLevel = ToastLevel.Danger
                )
            }
        }
    }

    fun consumeToast() {
        stateHolder = stateHolder.copy(toastMessage = null)
    }

    private fun warn(message: String) {
        stateHolder = stateHolder.copy(toastMessage = message, toastLevel = ToastLevel.Warning)
    }
}
