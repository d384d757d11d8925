package snr.keikopos.services

/** Outcome of one sync run, shown on the Home notifications. */
data class SyncResult(
    val success: Boolean,
    val message: String,
    val pushed: Int = 0,
    val pulled: Int = 0,
    val failed: Int = 0,
)
