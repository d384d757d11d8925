package snr.keikopos.services

/** Outcome of one sync run, shown on the Home notifications. */
data class SyncResult(
    val success: Boolean,
    val message: String,
)
