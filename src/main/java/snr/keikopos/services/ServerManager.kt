package snr.keikopos.services

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.shared.repository.SyncRepository
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The LAN server of LOCAL_LAN mode (JDK HttpServer, port 8080). Other terminals reach it at
 * `http://<local_server_ip>:8080`. Routes: sync status, push (one queued transaction stored in the
 * server's own database) and pull (rows written after a rowid cursor).
 */
object ServerManager {
    const val DEFAULT_PORT = 8080
    const val STATUS_PATH = "/api/sync/status"
    const val PUSH_PATH = "/api/sync/push"
    const val PULL_PATH = "/api/sync/pull"

    val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    private var server: HttpServer? = null
    @Volatile
    private var repository: SyncRepository? = null

    @Synchronized
    fun isRunning(): Boolean = server != null

    /** Starts the server if it is not running; returns false when the port cannot be bound. */
    @Synchronized
    fun startServer(port: Int = DEFAULT_PORT, database: KeikoDatabase = DatabaseHelper.database): Boolean {
        if (server != null) return true
        return try {
            repository = SyncRepository(database)
            val s = HttpServer.create(InetSocketAddress(port), 0)
            s.createContext("/") { ex -> handle(ex) }
            s.executor = Executors.newFixedThreadPool(4) { r ->
                Thread(r, "keikopos-server").apply { isDaemon = true }
            }
            s.start()
            server = s
            true
        } catch (e: Exception) {
            println("ServerManager: gagal menjalankan server di port $port: ${e.message}")
            false
        }
    }

    @Synchronized
    fun stopServer() {
        server?.stop(0)
        server = null
    }

    /** Port the server is bound to, or null when it is not running. */
    @Synchronized
    fun getPort(): Int? = server?.address?.port

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trimEnd('/')
            when {
                ex.requestMethod == "GET" && (path == STATUS_PATH || path.isEmpty()) ->
                    respond(ex, 200, """{"status":"ok","server":"KeikoPOS"}""")
                ex.requestMethod == "POST" && path == PUSH_PATH -> push(ex)
                ex.requestMethod == "GET" && path == PULL_PATH -> pull(ex)
                else -> respond(ex, 404, """{"status":"error","message":"Route tidak dikenal"}""")
            }
        } catch (e: Exception) {
            println("ServerManager: ${e.message}")
        } finally {
            ex.close()
        }
    }

    /** Stores the posted transaction in this server's database; the server's id is its backendId. */
    private fun push(ex: HttpExchange) {
        val body = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val tx = try {
            json.decodeFromString(STAND_ALONETransaction.serializer(), body)
        } catch (e: Exception) {
            return respond(ex, 400, """{"status":"error","message":"Data transaksi tidak valid"}""")
        }
        if (tx.id.isBlank()) return respond(ex, 400, """{"status":"error","message":"ID transaksi kosong"}""")
        val stored = tx.copy(backendId = tx.id, status = "Synced", errorMessage = null)
        repository!!.saveTransaction(stored)
        respond(ex, 200, json.encodeToString(SyncPushResponse.serializer(), SyncPushResponse("ok", stored.backendId)))
    }

    /** Rows written after `since` (a rowid) and the cursor for the next pull. */
    private fun pull(ex: HttpExchange) {
        val sinceParam = ex.requestURI.rawQuery.orEmpty().split('&')
            .firstOrNull { it.startsWith("since=") }?.substringAfter('=').orEmpty()
        val since = if (sinceParam.isEmpty()) 0L else sinceParam.toLongOrNull()
            ?: return respond(ex, 400, """{"status":"error","message":"Parameter since tidak valid"}""")
        val rows = repository!!.getTransactionsSince(since)
        val result = SyncPullResponse(rows.map { it.second }, rows.lastOrNull()?.first ?: since)
        respond(ex, 200, json.encodeToString(SyncPullResponse.serializer(), result))
    }

    private fun respond(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}

/** Answer of the push route. */
@Serializable
data class SyncPushResponse(val status: String = "", val backendId: String? = null)

/** Answer of the pull route: the rows and the cursor to send as `since` next time. */
@Serializable
data class SyncPullResponse(val rows: List<STAND_ALONETransaction> = emptyList(), val next: Long = 0)
