package snr.keikopos.services

import snr.keikopos.data.AppSettingService
import java.net.URI

/**
 * Address of the cloud server. BASE_URL comes from the system property `keikopos.base_url`, else the
 * setting `cloud_server_url`, else this machine; ROOT_URL is its scheme, host and port only.
 * Both are read on each access, so a changed setting applies at once.
 */
object BaseUrl {
    const val DEFAULT_URL = "http://127.0.0.1:8080"

    val BASE_URL: String
        get() {
            val fromProperty = System.getProperty("keikopos.base_url")?.trim()
            val fromSetting = try {
                AppSettingService().getItem("cloud_server_url")?.trim()
            } catch (_: Exception) {
                null
            }
            val url = fromProperty?.takeIf { it.isNotEmpty() }
                ?: fromSetting?.takeIf { it.isNotEmpty() }
                ?: DEFAULT_URL
            return url.trimEnd('/')
        }

    val ROOT_URL: String
        get() {
            val base = BASE_URL
            return try {
                val uri = URI(base)
                if (uri.scheme == null || uri.host == null) base
                else uri.scheme + "://" + uri.host + (if (uri.port >= 0) ":${uri.port}" else "")
            } catch (_: Exception) {
                base
            }
        }
}
