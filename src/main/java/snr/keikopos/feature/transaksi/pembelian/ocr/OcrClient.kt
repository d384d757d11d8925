/*
 * Talks to two HTTP endpoints with HttpURLConnection on the IO dispatcher. saveConfigToServer
 * stores a tenant's OCR settings on the app server's config route. extractItems sends an invoice
 * image to a chat-completions endpoint, and parseResponse turns the model's answer into an
 * OcrResponse. A volatile closed flag makes each request fail once close has been called. The same
 * file reads purchase lines from an Excel sheet into OcrItemResult rows and wraps a Swing file
 * chooser for picking an image or a spreadsheet from Compose.
 */
package snr.keikopos.feature.transaksi.pembelian.ocr

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.jsonArray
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
    private val apiKey: String = "",
    private val baseUrl: String,
    private val clientCode: String,
    private val ocrBaseUrl: String = "",
    private val model: String = "",
    private val providers: List<String> = emptyList(),
) {
    @Volatile
    private var closed = false

    /**
     * POSTs the OCR settings to `<baseUrl>/api/ocr/config` as JSON. True only when the server
     * answers 2xx with `"success": true`; a refusal gives false, an unreachable server throws.
     */
    suspend fun saveConfigToServer(apiKey: String, model: String, providers: String, baseUrl: String): Boolean {
        // A closed client throws IllegalStateException before any network work.
        check(!closed) { "OcrClient sudah ditutup" }
        // The body sends the parameters, not the constructor values, and clientCode ties the
        // config to the tenant.
        val body = buildJsonObject {
            put("clientCode", clientCode)
            put("apiKey", apiKey)
            put("model", model)
            put("providers", providers)
            put("baseUrl", baseUrl)
        }.toString()
        return withContext(Dispatchers.IO) {
            // The URL uses the client's own baseUrl, not the baseUrl parameter, which is only a
            // value in the body. Trailing slashes are trimmed so the path joins with a single '/'.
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
                // Error bodies come from errorStream, which can be null; a missing body reads as
                // an empty string.
                val text = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // A non-2xx answer is logged with its body and returns false instead of throwing.
                if (code !in 200..299) {
                    println("[OcrClient] Simpan config ditolak: HTTP $code $text")
                    return@withContext false
                }
                // A 2xx answer still needs a JSON object whose success field is the boolean true.
                // A missing field, a non-boolean or an unparsable body gives false.
                try {
                    Json.parseToJsonElement(text).jsonObject["success"]?.jsonPrimitive?.booleanOrNull == true
                } catch (e: Exception) {
                    println("[OcrClient] Jawaban server tidak dikenali: $text")
                    false
                }
            } finally {
                // Runs on every path, including the early false return.
                conn.disconnect()
            }
        }
    }

    /**
     * Sends the invoice image (base64) to the OpenAI-style chat-completions endpoint [ocrBaseUrl] and
     * reads the note number, supplier name and item lines from the model's JSON answer.
     * Any failure (no endpoint, HTTP error, unreadable answer) throws [OcrException].
     */
    suspend fun extractItems(base64: String): OcrResponse {
        check(!closed) { "OcrClient sudah ditutup" }
        // An unset endpoint fails before the body is built.
        if (ocrBaseUrl.isBlank()) throw OcrException("URL OCR belum diatur")
        val body = buildJsonObject {
            put("model", model)
            // The provider order is added only when providers were given, so an empty list sends
            // no provider field.
            if (providers.isNotEmpty()) {
                put("provider", buildJsonObject { put("order", JsonArray(providers.map { JsonPrimitive(it) })) })
            }
            // One user message carries the fixed prompt and the image as a data URL declared as
            // JPEG.
            put("messages", JsonArray(listOf(buildJsonObject {
                put("role", "user")
                put("content", JsonArray(listOf(
                    buildJsonObject { put("type", "text"); put("text", PROMPT) },
                    buildJsonObject {
                        put("type", "image_url")
                        put("image_url", buildJsonObject { put("url", "data:image/jpeg;base64,$base64") })
                    },
                )))
            })))
        }.toString()
        val text = withContext(Dispatchers.IO) {
            // A malformed URL, or a failure while opening the connection, becomes an OcrException
            // here.
            val conn = try {
                URI(ocrBaseUrl).toURL().openConnection() as HttpURLConnection
            } catch (e: Exception) {
                throw OcrException("URL OCR tidak valid: $ocrBaseUrl", e)
            }
            try {
                conn.requestMethod = "POST"
                conn.connectTimeout = 15_000
                // The read timeout is 120 seconds, against 30 for the config call, because the
                // answer waits on the model.
                conn.readTimeout = 120_000
                conn.doOutput = true
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // The bearer header is sent only with a non-blank key.
                if (apiKey.isNotBlank()) conn.setRequestProperty("Authorization", "Bearer $apiKey")
                conn.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
                val code = conn.responseCode
                val answer = (if (code in 200..299) conn.inputStream else conn.errorStream)
                    ?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
                // The error message keeps the status code and at most the first 200 characters of
                // the body.
                if (code !in 200..299) throw OcrException("HTTP $code: ${answer.take(200)}")
                answer
            } catch (e: OcrException) {
                throw e
            } catch (e: Exception) {
                throw OcrException("Server OCR tidak dapat dihubungi: ${e.message}", e)
            } finally {
                conn.disconnect()
            }
        }
        // Parsing happens after the connection is closed, back on the caller's dispatcher.
        return parseResponse(text)
    }

    /** Ends the client; later calls are refused. */
    fun close() {
        closed = true
    }

    companion object {
        const val CONFIG_PATH = "/api/ocr/config"

        /**
         * Asks the model for a single JSON object; parseResponse reads exactly these field names.
         */
        private const val PROMPT = "Baca faktur pembelian ini. Jawab HANYA dengan JSON: " +
            "{\"noNota\": string|null, \"supplier\": string|null, \"items\": " +
            "[{\"barcode\": string|null, \"nama\": string, \"qty\": number, \"hargaSatuan\": number}]}"

        /** Reads the chat-completions answer: choices[0].message.content holds the JSON (maybe fenced). */
        internal fun parseResponse(text: String): OcrResponse {
            // A missing key, an empty choices array or a non-object anywhere along this path
            // throws, and the throw becomes an OcrException.
            val content = try {
                Json.parseToJsonElement(text).jsonObject["choices"]!!.jsonArray[0]
                    .jsonObject["message"]!!.jsonObject["content"]!!.jsonPrimitive.content
            } catch (e: Exception) {
                throw OcrException("Jawaban OCR tidak dikenali", e)
            }
            // The model may wrap the JSON in a ```json fence or add text around it.
            val start = content.indexOf('{')
            // Takes everything from the first '{' to the last '}', so a fenced answer keeps only
            // the object. Nested objects stay whole because the last brace is used.
            val end = content.lastIndexOf('}')
            // No opening brace, or a last closing brace that comes before the first opening one,
            // means no JSON object is present.
            if (start < 0 || end < start) throw OcrException("OCR tidak mengembalikan JSON: ${content.take(200)}")
            val json = content.substring(start, end + 1)
            return try {
                val o = Json.parseToJsonElement(json).jsonObject
                OcrResponse(
                    noNota = o["noNota"]?.jsonPrimitive?.contentOrNull,
                    supplier = o["supplier"]?.jsonPrimitive?.contentOrNull,
                    items = o["items"]?.jsonArray.orEmpty().map { el ->
                        val it = el.jsonObject
                        OcrItem(
                            barcode = it["barcode"]?.jsonPrimitive?.contentOrNull?.takeIf { b -> b.isNotBlank() },
                            nama = it["nama"]?.jsonPrimitive?.contentOrNull.orEmpty(),
                            qty = it["qty"]?.jsonPrimitive?.doubleOrNull ?: 1.0,
                            hargaSatuan = it["hargaSatuan"]?.jsonPrimitive?.doubleOrNull ?: 0.0,
                        )
                    },
                )
            } catch (e: Exception) {
                throw OcrException("JSON faktur dari OCR tidak valid", e)
            }
        }
    }
}

/** A failed OCR request or an answer that could not be read. */
class OcrException(message: String, cause: Throwable? = null) : Exception(message, cause)

data class OcrItem(val barcode: String?, val nama: String, val qty: Double, val hargaSatuan: Double)

data class OcrResponse(val noNota: String?, val supplier: String?, val items: List<OcrItem>)

/**
 * Match outcome of one line; the rows built in this file all start as PENDING.
 */
enum class OcrMatchStatus { PENDING, MATCHED, NOT_FOUND, NO_BARCODE }

/** One invoice line read by OCR or from Excel, and the item it was matched to. */
data class OcrItemResult(
    val barcode: String? = null,
    val nama: String = "",
    val qty: Double = 1.0,
    val hargaSatuan: Double = 0.0,
    val discount: Double = 0.0,
    val satuan: String? = null,
    val selectedSatuan: String? = null,
    val satuanOptions: List<String> = emptyList(),
    val konversi: Double = 1.0,
    val selected: Boolean = true,
    val matched: Boolean = false,
    val barangKode: String? = null,
    val barangNama: String? = null,
    val varianId: String? = null,
    val varianLabel: String? = null,
    val bkp: Int? = 0,
    val status: OcrMatchStatus = OcrMatchStatus.PENDING,
    val isPriceChangeConfirm: Boolean = false,
    val needsVerification: Boolean = false,
)

/**
 * Reads purchase lines from the first sheet of an .xlsx/.xls file. The first row names the
 * columns (barcode/kode, nama, qty/jumlah, harga, diskon, satuan); rows without a name and a
 * barcode are skipped.
 */
fun parseExcelFile(path: String): List<OcrItemResult> {
    /**
     * Both the file stream and the workbook are closed on return, including the early return for a
     * missing header row.
     */
    java.io.File(path).inputStream().use { input ->
        org.apache.poi.ss.usermodel.WorkbookFactory.create(input).use { wb ->
            val sheet = wb.getSheetAt(0)
            val fmt = org.apache.poi.ss.usermodel.DataFormatter()
            // The first present row is the header; a sheet without one yields an empty list.
            val header = sheet.getRow(sheet.firstRowNum) ?: return emptyList()
            // Maps each header text, trimmed and lowercased, to its column index. When two headers
            // read the same, the later index wins.
            val cols = (0 until header.lastCellNum).associateBy { fmt.formatCellValue(header.getCell(it)).trim().lowercase() }
            // For each name in the given order, finds the first header that contains it. So "Kode
            // Barang" serves as the barcode column when no header contains "barcode", and "Harga
            // Satuan" matches "harga". When nothing matches, the result is null and that field
            // takes its default.
            fun col(vararg names: String) = names.firstNotNullOfOrNull { n -> cols.entries.firstOrNull { it.key.contains(n) }?.value }
            val cBarcode = col("barcode", "kode")
            val cNama = col("nama")
            val cQty = col("qty", "jumlah")
            val cHarga = col("harga", "hpp")
            val cDiskon = col("diskon", "disc")
            val cSatuan = col("satuan")
            val out = mutableListOf<OcrItemResult>()
            // Data rows start right after the header; missing rows are skipped.
            for (r in sheet.firstRowNum + 1..sheet.lastRowNum) {
                val row = sheet.getRow(r) ?: continue
                fun text(c: Int?) = c?.let { fmt.formatCellValue(row.getCell(it)).trim() }.orEmpty()
                // Numeric cells give their raw value. Other cells go through their displayed text
                // with dots removed and a comma as decimal point, so "1.500,5" gives 1500.5 and
                // unreadable text gives null.
                fun num(c: Int?): Double? {
                    val cell = c?.let { row.getCell(it) } ?: return null
                    return if (cell.cellType == org.apache.poi.ss.usermodel.CellType.NUMERIC) cell.numericCellValue
                    else text(c).replace(".", "").replace(",", ".").toDoubleOrNull()
                }
                val barcode = text(cBarcode).ifBlank { null }
                val nama = text(cNama)
                // A row needs a barcode or a name; rows with both blank are skipped.
                if (barcode == null && nama.isBlank()) continue
                // A missing quantity defaults to 1, and a missing price or discount to 0.
                out += OcrItemResult(
                    barcode = barcode,
                    nama = nama,
                    qty = num(cQty) ?: 1.0,
                    hargaSatuan = num(cHarga) ?: 0.0,
                    discount = num(cDiskon) ?: 0.0,
                    satuan = text(cSatuan).ifBlank { null },
                    status = OcrMatchStatus.PENDING,
                )
            }
            return out
        }
    }
}

/** Chooses an invoice image; its bytes go to [onImagePicked]. */
@androidx.compose.runtime.Composable
fun OcrImagePickerDialog(isVisible: Boolean, onImagePicked: (ByteArray) -> Unit, onDismiss: () -> Unit) {
    // Reads the whole chosen file into memory before handing the bytes on.
    FilePicker(isVisible, "Pilih gambar faktur", listOf("jpg", "jpeg", "png", "webp"), { onImagePicked(java.io.File(it).readBytes()) }, onDismiss)
}

/** Chooses an Excel file; its path goes to [onFilePicked]. */
@androidx.compose.runtime.Composable
fun ExcelImportPickerDialog(isVisible: Boolean, onFilePicked: (String) -> Unit, onDismiss: () -> Unit) {
    FilePicker(isVisible, "Pilih file Excel", listOf("xlsx", "xls"), onFilePicked, onDismiss)
}

@androidx.compose.runtime.Composable
private fun FilePicker(isVisible: Boolean, title: String, extensions: List<String>, onPicked: (String) -> Unit, onDismiss: () -> Unit) {
    // Nothing is composed while hidden, so the chooser opens again each time the dialog becomes
    // visible.
    if (!isVisible) return
    // Runs once per appearance, since the Unit key never changes while the dialog stays in
    // composition.
    androidx.compose.runtime.LaunchedEffect(Unit) {
        val chooser = javax.swing.JFileChooser().apply {
            dialogTitle = title
            // Filters by the given extensions and shows them, joined, as the filter description.
            fileFilter = javax.swing.filechooser.FileNameExtensionFilter(extensions.joinToString(", "), *extensions.toTypedArray())
        }
        // showOpenDialog is modal and runs on the Main dispatcher; the effect resumes after the
        // user closes the chooser.
        val result = withContext(Dispatchers.Main) { chooser.showOpenDialog(null) }
        val file = chooser.selectedFile
        // onDismiss runs first on every outcome, so the caller hides the dialog before onPicked
        // gets the absolute path. A cancelled choice only dismisses.
        onDismiss()
        if (result == javax.swing.JFileChooser.APPROVE_OPTION && file != null) onPicked(file.absolutePath)
    }
}
