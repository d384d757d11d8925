/*
 * Builds the list of users allowed into the settings screen and opens the authentication dialog
 * with the first of them preselected. Users are kept only when their level matches an access level
 * holding the "Setting" permission. They are copied with a non-null level and branch id 0. The
 * list, selection, cleared password and cleared error are then written into the dialog's states
 * before the dialog is shown.
 */
package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.shared.repository.HakAksesRepository
import snr.keikopos.shared.repository.UserRepository

suspend fun loadAuthUsers(
    userRepository: UserRepository,
    hakAksesRepository: HakAksesRepository,
    authUsers: MutableState<List<UserEntity>>,
    selectedAuthUser: MutableState<UserEntity?>,
    authPasswordInput: MutableState<String>,
    authErrorMessage: MutableState<String?>,
    showAuthDialog: MutableState<Boolean>
) {
    val users = userRepository.getAllUsers()
    val allHakAkses = hakAksesRepository.getAllHakAkses()

    // Filter levels authorized for "Setting" screen
    val authorizedLevels = allHakAkses
        .filter { it.hasPermission("Setting") }
        .map { it.level }

    // Filter users with matching levels
    val filteredUsers = users.filter { user ->
        authorizedLevels.contains(user.level ?: "")
    }
    val mappedUsers = filteredUsers.map{
        UserEntity(
            id = it.id,
            userId = it.userId,
            userName = it.userName,
            password = it.password,
            level = it.level ?: "",
            rowVersion = it.rowVersion,
            isDeleted = it.isDeleted,
            iD_Cabang = 0
        )
    }

    SettingScreen.setAuthUsers(authUsers, mappedUsers)
    // Selects the first stored user, or null when no user qualified.
    SettingScreen.setSelectedAuthUser(selectedAuthUser, SettingScreen.getAuthUsers(authUsers).firstOrNull())
    SettingScreen.setAuthPasswordInput(authPasswordInput, "")

    SettingScreen.setAuthErrorMessage(authErrorMessage, null)
    SettingScreen.setShowAuthDialog(showAuthDialog, true)
}
