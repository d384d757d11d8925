package snr.keikopos.services

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

/**
 * The LAN server of LOCAL_LAN mode (JDK HttpServer, port 8080). Other terminals reach it at
 * `http://<local_server_ip>:8080`. For now it answers the sync status route only.
 */
object ServerManager {
    const val DEFAULT_PORT = 8080
    const val STATUS_PATH = "/api/sync/status"

    private var server: HttpServer? = null

    @Synchronized
    fun isRunning(): Boolean = server != null

    /** Starts the server if it is not running; returns false when the port cannot be bound. */
    @Synchronized
    fun startServer(port: Int = DEFAULT_PORT): Boolean {
        if (server != null) return true
        return try {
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
                else -> respond(ex, 404, """{"status":"error","message":"Route tidak dikenal"}""")
            }
        } catch (e: Exception) {
            println("ServerManager: ${e.message}")
        } finally {
            ex.close()
        }
    }

    private fun respond(ex: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
