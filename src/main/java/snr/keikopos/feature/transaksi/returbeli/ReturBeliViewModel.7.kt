package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.UserRepository

class ReturBeliViewModel(
    private val userRepository: UserRepository,
    private val hakAksesRepository: HakAksesRepository,
    private val sessionManager: SessionManager,
    private val scope: CoroutineScope
) {

    var state by mutableStateOf(ReturBeliState())
        private set

    private var pendingAuthAction: (() -> Unit)? = null

    fun checkAuthorization(action: () -> Unit) {
        val currentUser = sessionManager.getCurrentHakAkses()
        val hasPermission = currentUser != null && currentUser.hasPermission("Editing")
        if (hasPermission) {
            action()
        } else {
            // Not authorized, prompt for password
            pendingAuthAction = action
            scope.launch {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                
                val authorizedLevels = allHakAkses
                    .filter { it.hasPermission("Editing") }
                    .map { it.level }
                
                val authorizedUsers = allUsers
                    .filter { (it.level ?: "") in authorizedLevels }
                    .map { UserEntity(id = it.id, userId = it.userId, userName = it.userName, password = it.password, level = it.level, rowVersion = it.rowVersion, isDeleted = it.isDeleted) }

                state = state.copy(authState = state.authState.copy(visible = true, users = authorizedUsers, selectedAuthUser = authorizedUsers.firstOrNull(), authPasswordInput = "", authError = null))
            }
        }
    }

    fun onAuthUserSelected(user: UserEntity) {
        state = state.copy(authState = state.authState.copy(selectedAuthUser = user))
    }

    fun onAuthPasswordChange(value: String) {
        state = state.copy(authState = state.authState.copy(authPasswordInput = value))
    }

    fun closeAuth() {
        state = state.copy(authState = state.authState.copy(visible = false))
        pendingAuthAction = null
    }

    fun confirmAuth() {
        val authUser = state.authState.selectedAuthUser ?: return
        if (authUser.password == state.authState.authPasswordInput) {
            val action = pendingAuthAction
            state = state.copy(authState = state.authState.copy(visible = false))
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(authState = state.authState.copy(authError = "Password salah"))
        }
    }

}
