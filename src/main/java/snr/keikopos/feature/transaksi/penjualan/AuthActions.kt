/*
 * Gates a sales-screen action behind the "Editing" permission. If the session's access level
 * grants it, the action runs at once. Otherwise the action is parked in pendingAuthAction and a
 * dialog lists the users whose level grants Editing. The select and password handlers only write
 * into authState. confirmAuth checks the typed password against the stored one and, on a match,
 * closes the dialog and runs the parked action, while closeAuth discards it.
 */
package snr.keikopos.feature.transaksi.penjualan

import kotlinx.coroutines.launch
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.global.ToastLevel

fun PenjualanViewModel.checkAuthorization(action: () -> Unit) {
    val hakAkses = sessionManager.currentHakAkses
    // A null access level, such as when no session level is loaded, takes the same dialog path as
    // a level lacking the permission.
    if (hakAkses != null && hakAkses.hasPermission("Editing")) {
        action()
    } else {
        pendingAuthAction = action
        scope.launch {
            try {
                val allUsers = userRepository.getAllUsers()
                val allHakAkses = hakAksesRepository.getAllHakAkses()
                // Filter users which have editing permission
                val authorizedLevels = allHakAkses.filter { it.hasPermission("Editing") }.map { it.level }
                // Users are matched by level name against the permitted levels, so only users
                // whose level is among them are offered in the dialog.
                val authUsers = allUsers.filter { authorizedLevels.contains(it.level ?: "") }
                
                // The offered users are copied with a blank password, so dialog state never holds
                // stored passwords, and confirmAuth re-reads the real one by id.
                state = state.copy(
                    authState = state.authState.copy(
                        isAuthVisible = true,
                        authUsers = authUsers.map { userModel ->
                            UserEntity(
                                id = userModel.id,
                                userId = userModel.userId,
                                userName = userModel.userName,
                                password = "",
                                level = userModel.level,
                                rowVersion = userModel.rowVersion,
                                isDeleted = userModel.isDeleted,
                                0
                            )
                        },
                        selectedAuthUser = null,
                        authPasswordInput = "",
                        authErrorMessage = null
                    )
                )
            } catch (e: Exception) {
                notify("Error authorization: ${e.message}", ToastLevel.Danger)
            }
        }
    }
}

fun PenjualanViewModel.onAuthUserSelected(user: UserEntity) {
    state = state.copy(
        authState = state.authState.copy(
            selectedAuthUser = user
        )
    )
}

fun PenjualanViewModel.onAuthPasswordChange(value: String) {
    state = state.copy(
        authState = state.authState.copy(
            authPasswordInput = value
        )
    )
}

fun PenjualanViewModel.closeAuth() {
    state = state.copy(
        authState = state.authState.copy(
            isAuthVisible = false
        )
    )
    pendingAuthAction = null
}

fun PenjualanViewModel.confirmAuth() {
    // With no user selected this returns silently, leaving the dialog open and setting no error
    // message.
    val user = state.authState.selectedAuthUser ?: return
    val input = state.authState.authPasswordInput
    scope.launch {
        val storedPassword = try {
            userRepository.getAllUsers().firstOrNull { it.id == user.id }?.password
        } catch (e: Exception) {
            notify("Error authorization: ${e.message}", ToastLevel.Danger)
            return@launch
        }
        // A null stored password, for example when the selected id is no longer returned, counts
        // as a mismatch and shows the error.
        if (storedPassword != null && storedPassword == input) {
            // Run the pending action if it exists
            val action = pendingAuthAction
            state = state.copy(
                authState = state.authState.copy(
                    isAuthVisible = false,
                    authPasswordInput = ""
                )
            )
            // The field is cleared before invoking, so if the action calls checkAuthorization
            // again, the newly parked action is not wiped afterwards.
            pendingAuthAction = null
            action?.invoke()
        } else {
            state = state.copy(
                authState = state.authState.copy(
                    authErrorMessage = "Password salah"
                )
            )
        }
    }
}
