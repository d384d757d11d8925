/*
 * Converts the session's license expiry text into days left from today's local date, stores that
 * count in Compose state, and reacts to it: an expired license replaces the whole navigation stack
 * with LoginMasterScreen, and one expiring within a week raises the warning flag. A parse failure
 * is only printed, so neither state changes.
 */
package snr.keikopos.feature

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import cafe.adriel.voyager.navigator.Navigator

import kotlin.time.Clock
import kotlin.time.Instant

import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.datetime.todayIn

import snr.keikopos.data.SessionManager

internal suspend fun licenseExpiryCheck(
    sessionManager: SessionManager,
    navigator: Navigator,
    licenseExpiryDays: MutableIntState,
    showLicenseExpiryWarning: MutableState<Boolean>
) {
    val expiredStr = sessionManager.muExpired?.trim()
    if (expiredStr.isNullOrBlank()) return

    try {
        // Text containing 'T' is read as an ISO instant and shifted to the device's zone date;
        // other text keeps only its first ten characters, so any time after the date is dropped.
        val expiredDate = if (expiredStr.contains("T")) {
            val instant = Instant.parse(expiredStr)
            instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
        } else {
            LocalDate.parse(expiredStr.take(10))
        }
        
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Expiry five days after today gives 5 and shows the warning; expiry today gives 0, still
        // valid.
        val daysRemaining = (expiredDate.toEpochDays() - today.toEpochDays())
        
        licenseExpiryDays.intValue = daysRemaining.toInt()
        
        if (daysRemaining < 0) {
            navigator.replaceAll(LoginMasterScreen())
        } else if (daysRemaining in 0..7) {
            showLicenseExpiryWarning.value = true
        }
    } catch (e: Exception) {
        println("LicenseExpiryCheck: Error parsing expiry date '$expiredStr': ${e.message}")
    }
}
