package snr.keikopos.services

import snr.keikopos.data.SessionManager
import java.text.NumberFormat
import java.util.Locale

/** Plan limits; a max below 1 means unlimited. */
data class TenantLimits(
    val type: String,
    val maxItems: Int,
    val maxTransactionsPerDay: Int,
    val maxLocations: Int,
)

/**
 * Limits of the tenant's plan (`muType`, set at registration). Small: 1.000 items, 100
 * transactions a day, 1 location. Enterprise: unlimited. A missing or unknown type gets the Small
 * limits, as the device limit does.
 */
object TenantLimitService {
    const val UNLIMITED = -1

    /** Share of a limit from which usage counts as near it. */
    private const val NEAR_RATIO = 0.8

    private val SMALL = TenantLimits("Small", maxItems = 1000, maxTransactionsPerDay = 100, maxLocations = 1)
    private val ENTERPRISE = TenantLimits("Enterprise", UNLIMITED, UNLIMITED, UNLIMITED)

    fun getLimitsForType(type: String?): TenantLimits =
        when (type?.trim()?.lowercase()) {
            "enterprise" -> ENTERPRISE
            else -> SMALL
        }

    fun getLimitsFromSession(): TenantLimits =
        getLimitsForType(SessionManager.getInstance().muType)

    private fun isUnlimited(max: Int) = max < 1

    /** True from 80% of the limit on (with a limit of 1, from the first one). */
    fun isNearLimit(count: Int, max: Int): Boolean {
        if (isUnlimited(max)) return false
        return count >= kotlin.math.ceil(max * NEAR_RATIO).toInt()
    }

    private fun isWithin(count: Int, max: Int) = isUnlimited(max) || count <= max

    fun isWithinItemsLimit(count: Int, limits: TenantLimits) = isWithin(count, limits.maxItems)

    fun isWithinLocationsLimit(count: Int, limits: TenantLimits) = isWithin(count, limits.maxLocations)

    fun describeLimits(limits: TenantLimits): String {
        val fmt = NumberFormat.getIntegerInstance(Locale.forLanguageTag("id-ID"))
        fun show(max: Int) = if (isUnlimited(max)) "tanpa batas" else fmt.format(max)
        return "Paket ${limits.type}: barang ${show(limits.maxItems)}, " +
            "transaksi ${show(limits.maxTransactionsPerDay)} per hari, lokasi ${show(limits.maxLocations)}."
    }
}
