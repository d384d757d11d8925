package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.HttpURLConnection
import java.net.URI

/**
 * Client of the KeikoPOS server's OCR routes at [baseUrl] (the server root). [clientCode] is the
 * tenant's account email; the OCR config saved under it is shared by the tenant's devices.
 */
class OcrClient(
    private val baseUrl: String,
    private val clientCode: String,
) {
    @Volatile
    private var closed = false

    /**
     * POSTs the OCR settings to `<baseUrl>/api/ocr/config` as JSON. True only when the server
     * answers 2xx with `"success": true`; a refusal gives false, an unreachable server throws.
     */
    suspend fun saveConfigToServer(apiKey: String, model: String, providers: String, baseUrl: String): Boolean {
        check(!closed) { "OcrClient sudah ditutup" }
        val body = buildJsonObject {
            put("clientCode", clientCode)
            put("apiKey", apiKey)
            put("model", model)
            put("providers", providers)
            put("baseUrl", baseUrl)
        }.toString()
        return withContext(Dispatchers.IO) {
            val conn = URI("${this@OcrClient.baseUrl.trimEnd('/')}$CONFIG_PATH").toURL()
                .openConnection() as HttpURLConnection
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 10_000
                conn.readTimeout = 30_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conn.setRequestProperty("Accept", "application/json")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                if (code !in 200..299) {
                    println("[OcrClient] Simpan config ditolak: HTTP $code $text")
                    return@withContext false
                }
                try {
                    Json.parseToJsonElement(text).jsonObject["success"]?.jsonPrimitive?.booleanOrNull == true
                } catch (e: Exception) {
                    println("[OcrClient] Jawaban server tidak dikenali: $text")
                    false
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /** Ends the client; later calls are refused. */
    fun close() {
        closed = true
    }

    companion object {
        const val CONFIG_PATH = "/api/ocr/config"
    }
}
