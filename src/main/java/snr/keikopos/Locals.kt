package snr.keikopos

import androidx.compose.runtime.staticCompositionLocalOf
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.RepositorySwitcher

val LocalSessionManager = staticCompositionLocalOf<SessionManager> { SessionManager.getInstance() }
val LocalRepositorySwitcher = staticCompositionLocalOf<RepositorySwitcher> { RepositoryHelper.switcher }
