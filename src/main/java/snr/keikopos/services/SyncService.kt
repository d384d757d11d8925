package snr.keikopos.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import java.net.HttpURLConnection
import java.net.URI

/**
 * Runs one sync against the server of the current operation mode. It checks that the server
 * answers; carrying rows to and from it (push/pull) is not written yet, so a run reports that and
 * never claims success.
 */
class SyncService {
    private val _isSyncing = MutableStateFlow(false)

    fun isSyncing(): StateFlow<Boolean> = _isSyncing.asStateFlow()

    /** Server URL for the mode, or null in STAND_ALONE (and for LOCAL_LAN without an IP). */
    fun serverUrl(mode: String, localServerIp: String): String? = when (mode) {
        "STAND_ALONE" -> null
        "LOCAL_LAN" -> localServerIp.trim().takeIf { it.isNotEmpty() }
            ?.let { "http://$it:${ServerManager.DEFAULT_PORT}" }
        else -> BaseUrl.BASE_URL
    }

    /** One run; null when another run is already in progress. */
    suspend fun sync(): SyncResult? {
        if (!_isSyncing.compareAndSet(expect = false, update = true)) return null
        try {
            val appSetting = AppSettingService()
            val mode = appSetting.getOperationMode()
            if (mode == "STAND_ALONE") {
                return SyncResult(false, "Mode STAND_ALONE: data hanya disimpan lokal, sinkronisasi tidak dijalankan")
            }
            val url = serverUrl(mode, appSetting.getLocalServerIp())
                ?: return SyncResult(false, "IP Server Lokal belum diisi untuk mode LOCAL_LAN")
            val reachable = withContext(Dispatchers.IO) { ping(url) }
            return if (reachable == null) {
                SyncResult(false, "Server $url terhubung, tetapi pengiriman dan pengambilan data belum tersedia")
            } else {
                SyncResult(false, "Gagal terhubung ke $url: $reachable")
            }
        } finally {
            _isSyncing.value = false
        }
    }

    /** GETs the status route; null when the server answers 200, else the reason. */
    private fun ping(url: String): String? = try {
        val conn = URI("$url${ServerManager.STATUS_PATH}").toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            val code = conn.responseCode
            if (code == 200) null else "HTTP $code"
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
}
