/*
 * Fetches active users from the passed-in database and publishes them into the Compose state.
 */
package snr.keikopos.feature.laporan

import androidx.compose.runtime.MutableState
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.UserEntity

/**
 * Loads the active users into [userOptions].
 */
internal suspend fun loadUserOptions(
    db: KeikoDatabase,
    userOptions: MutableState<List<UserEntity>>
) {
    val options = db.userDao().getActiveUsers()
    // Assigning replaces the whole list, so readers of the state recompose.
    userOptions.value = options
}
