package snr.keikopos.util

/**
 * How many devices a plan may bind: Small 1, Enterprise unlimited (0; below 1 means no limit).
 * A missing or unknown plan gets the Small limit.
 */
fun getMaxDevices(tier: String?): Int =
    when (tier?.trim()?.lowercase()) {
        "enterprise" -> 0
        else -> 1
    }
