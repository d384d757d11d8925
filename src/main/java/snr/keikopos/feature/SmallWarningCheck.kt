/*
 * Checks at most once per app session whether a small-usage tenant is close to any plan limit,
 * filling the item and location counts into Compose state. The transaction count is read as the
 * caller left it. Any repository or limit error silently ends the check. The global MainScreen
 * flag is set only when the warning is raised, so suppressed or failed runs can repeat later.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.services.TenantLimitService

internal suspend fun smallWarningCheck(
    sessionManager: SessionManager,
    warnBarang: MutableIntState,
    warnLokasi: MutableIntState,
    warnTransaksi: MutableIntState,
    showSmallWarning: MutableState<Boolean>
) {
    // Only check once per app session (global flag)
    if (MainScreen.smallWarningShownOnce) return
    
    // A null type stops the check; the type is trimmed and lower-cased, so 'Small ' also matches.
    val usageType = sessionManager.muType?.trim()?.lowercase() ?: return
    if (usageType != "small") return
    
    // Check if warning should be suppressed
    val suppressSmallWarning = AppSettingService().getItem("suppress_small_warning") == "true"
    if (suppressSmallWarning) return

    try {
        val tc = RepositoryHelper.getBarangRepository().getBarangCount()
        warnBarang.intValue = tc
    } catch (_: Exception) {
        return
    }

    // This holds the location count, not a time, and is copied to warnLokasi below.
    val widgetUpdatedAtMillis = try {
        RepositoryHelper.getLokasiRepository().getLokasiList().size
    } catch (_: Exception) {
        return
    }

    try {
        warnLokasi.intValue = widgetUpdatedAtMillis

        val limits = TenantLimitService.getLimitsForType("small")
        val nearItemLimit = TenantLimitService.isNearLimit(warnBarang.intValue, limits.maxItems)
        // warnTransaksi is never refreshed here; its value comes from the caller, and a stale zero
        // may hide this limit.
        val nearTransactionLimit = TenantLimitService.isNearLimit(warnTransaksi.intValue, limits.maxTransactionsPerDay)
        val nearLocationLimit = TenantLimitService.isNearLimit(warnLokasi.intValue, limits.maxLocations)
        
        if (nearItemLimit || nearTransactionLimit || nearLocationLimit) {
            showSmallWarning.value = true
            MainScreen.smallWarningShownOnce = true  // Mark as shown globally for this app session
        }
    } catch (_: Exception) {
        return
    }
}
