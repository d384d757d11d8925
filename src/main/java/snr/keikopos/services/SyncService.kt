/*
 * Synchronizes local transactions with the server chosen by the operation mode. sync() lets only
 * one run proceed at a time, picks the URL with serverUrl, pings the status route, and then calls
 * pushAndPull on the IO dispatcher. pushAndPull sends each unsynced transaction, pulls new rows
 * from a cursor stored in the app settings, and builds a SyncResult with the counts and the first
 * error. request and ping are blocking HttpURLConnection helpers. They use ServerManager's routes
 * and Json instance, so client and server agree on paths and encoding.
 */
package snr.keikopos.services

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.STAND_ALONETransaction
import java.net.HttpURLConnection
import java.net.URI

/**
 * Runs one sync against the server of the current operation mode: checks that the server answers,
 * pushes each unsynced queued transaction (marked Synced on 2xx, Failed otherwise), then pulls the
 * rows the server holds since the last pull.
 */
class SyncService {
    /**
     * This one flag is both the guard against overlapping runs and the state that callers watch.
     */
    private val _isSyncing = MutableStateFlow(false)

    fun isSyncing(): StateFlow<Boolean> = _isSyncing.asStateFlow()

    /** Server URL for the mode, or null in STAND_ALONE (and for LOCAL_LAN without an IP; `ip:port` keeps its port). */
    fun serverUrl(mode: String, localServerIp: String): String? = when (mode) {
        "STAND_ALONE" -> null
        "LOCAL_LAN" -> localServerIp.trim().takeIf { it.isNotEmpty() }
            ?.let { if (Regex("[^:]+:\\d+").matches(it)) "http://$it" else "http://$it:${ServerManager.DEFAULT_PORT}" }
        else -> BaseUrl.BASE_URL
    }

    /** One run; null when another run is already in progress. */
    suspend fun sync(): SyncResult? {
        // compareAndSet is atomic: if two callers arrive together, one flips the flag and the
        // other gets null straight away.
        if (!_isSyncing.compareAndSet(expect = false, update = true)) return null
        try {
            val appSetting = AppSettingService()
            val mode = appSetting.getOperationMode()
            if (mode == "STAND_ALONE") {
                return SyncResult(false, "Mode STAND_ALONE: data hanya disimpan lokal, sinkronisasi tidak dijalankan")
            }
            val url = serverUrl(mode, appSetting.getLocalServerIp())
                ?: return SyncResult(false, "IP Server Lokal belum diisi untuk mode LOCAL_LAN")
            // ping returns null when the server answers, otherwise the reason text that goes into
            // the failure message.
            val reachable = withContext(Dispatchers.IO) { ping(url) }
            if (reachable != null) return SyncResult(false, "Gagal terhubung ke $url: $reachable")
            return withContext(Dispatchers.IO) { pushAndPull(url, appSetting) }
        } finally {
            // Every exit clears the flag, including the early returns and exceptions; if it stayed
            // true, every later call would return null.
            _isSyncing.value = false
        }
    }

    private fun pushAndPull(url: String, appSetting: AppSettingService): SyncResult {
        val repo = RepositoryHelper.getSyncRepository()
        val json = ServerManager.json
        var pushed = 0
        var failed = 0
        var firstError: String? = null
        // Each transaction is sent on its own, so one failure does not stop the rest of the loop.
        for (tx in repo.getAllUnsyncedTransactions()) {
            val error = try {
                val (code, body) = request("POST", "$url${ServerManager.PUSH_PATH}",
                    json.encodeToString(STAND_ALONETransaction.serializer(), tx))
                if (code in 200..299) {
                    // The id comes from the server's answer; if the body does not parse or has no
                    // backendId, the local id is used.
                    val backendId = runCatching { json.decodeFromString(SyncPushResponse.serializer(), body).backendId }
                        .getOrNull() ?: tx.id
                    repo.saveTransaction(tx.copy(backendId = backendId, status = "Synced", errorMessage = null))
                    pushed++
                    null
                } else {
                    "HTTP $code"
                }
            } catch (e: Exception) {
                // When an exception has no message, its class name is used, for example
                // "SocketTimeoutException".
                e.message ?: e.javaClass.simpleName
            }
            if (error != null) {
                // A failed send is stored with status Failed, its error and an attempt count
                // raised by one.
                repo.saveTransaction(tx.copy(status = "Failed", errorMessage = error, attempts = tx.attempts + 1))
                failed++
                if (firstError == null) firstError = "Kirim ${tx.id}: $error"
            }
        }

        // The pull cursor belongs to one server; another server starts from 0.
        val since = if (appSetting.getItem("sync_pull_url") == url) appSetting.getItem("sync_pull_since")?.toLongOrNull() ?: 0L else 0L
        var pulled = 0
        try {
            // Example: if sync_pull_url equals this URL and sync_pull_since is "42", this requests
            // ?since=42; a different or unset URL starts again from 0.
            val (code, body) = request("GET", "$url${ServerManager.PULL_PATH}?since=$since", null)
            if (code in 200..299) {
                val response = json.decodeFromString(SyncPullResponse.serializer(), body)
                for (row in response.rows) {
                    // Pulled rows are stored as Synced and keep the server's backendId, or their
                    // own id when it is null.
                    repo.saveTransaction(row.copy(backendId = row.backendId ?: row.id, status = "Synced", errorMessage = null))
                    pulled++
                }
                // The cursor is saved only after every row has been stored, so a failed decode or
                // save makes the next run pull from the same point again.
                appSetting.setItem("sync_pull_url", url)
                appSetting.setItem("sync_pull_since", response.next.toString())
            } else if (firstError == null) {
                firstError = "Ambil data: HTTP $code"
            }
        } catch (e: Exception) {
            if (firstError == null) firstError = "Ambil data: ${e.message ?: e.javaClass.simpleName}"
        }

        // Example message part: "3 terkirim, 1 gagal, 5 diterima".
        val counts = "$pushed terkirim, $failed gagal, $pulled diterima"
        // The run counts as a success only when no send failed and the pull worked.
        return if (firstError == null) {
            SyncResult(true, "Sinkronisasi selesai: $counts", pushed, pulled, failed)
        } else {
            SyncResult(false, "Sinkronisasi belum lengkap ($counts). $firstError", pushed, pulled, failed)
        }
    }

    /** One HTTP exchange; returns the status code and the response body. */
    private fun request(method: String, url: String, body: String?): Pair<Int, String> {
        val conn = URI(url).toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 15000
        conn.requestMethod = method
        try {
            if (body != null) {
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            // Reading responseCode sends the request and waits for the status line.
            val code = conn.responseCode
            // For a status outside 2xx the error stream may be null; the ?.use below then gives an
            // empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            return code to text
        } finally {
            conn.disconnect()
        }
    }

    /** GETs the status route; null when the server answers 200, else the reason. */
    private fun ping(url: String): String? = try {
        val conn = URI("$url${ServerManager.STATUS_PATH}").toURL().openConnection() as HttpURLConnection
        conn.connectTimeout = 5000
        conn.readTimeout = 5000
        try {
            val code = conn.responseCode
            // Any code other than 200, including other 2xx codes, is treated as the server being
            // unavailable.
            if (code == 200) null else "HTTP $code"
        } finally {
            conn.disconnect()
        }
    } catch (e: Exception) {
        e.message ?: e.javaClass.simpleName
    }
}
