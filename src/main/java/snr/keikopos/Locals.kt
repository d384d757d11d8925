package snr.keikopos

import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.RepositorySwitcher

// The defaults are read anew each time, so they follow a rebuilt switcher (RepositoryHelper.resetSwitcher).
val LocalSessionManager = compositionLocalWithComputedDefaultOf<SessionManager> { SessionManager.getInstance() }
val LocalRepositorySwitcher = compositionLocalWithComputedDefaultOf<RepositorySwitcher> { RepositoryHelper.switcher }
