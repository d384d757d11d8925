package snr.keikopos.data

/** The server the sync fell back to when the configured one could not be reached. */
object FallbackManager {
    var fallbackUrl: String? = null

    fun clearFallback() {
        fallbackUrl = null
    }
}
