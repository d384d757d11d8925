package snr.keikopos.shared.repository

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.MessageDigest
import java.time.Duration
import java.util.prefs.Preferences
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.models.MoPulPricelistModel
import snr.keikopos.models.MopulPostpaidModel
import snr.keikopos.models.MopulPostpaidResponse
import snr.keikopos.models.MopulPrepaidModel
import snr.keikopos.models.toEntity
import snr.keikopos.models.toModel

/** Prepaid PPOB (pulsa, data, PLN token ...): the local price list and purchase history. */
class MopulPrepaidRepository(private val db: KeikoDatabase) {

    fun getPricelist(): List<MoPulPricelistModel> = db.moPulPriceListDao().selectAllList().map { it.toModel() }

    /** Purchases, newest first. */
    fun getHistory(): List<MopulPrepaidModel> = db.mopulPrepaidDao().selectAll().map { it.toModel() }

    /** Stores (or updates, by refId) a purchase. */
    fun saveTransaction(item: MopulPrepaidModel) {
        require(!item.refId.isNullOrBlank()) { "refId kosong" }
        db.mopulPrepaidDao().upsert(item.toEntity())
    }
}

/**
 * Postpaid PPOB bills: inquiry, payment and status at the PPOB host, and the local history.
 * The host takes a JSON POST at `<iak_postpaid_url>/api/v1/bill/check` with `commands`
 * (inq-pasca, pay-pasca, checkstatus), `username` and `sign` = md5(username + apiKey + ref),
 * and answers `{"data": {rc, message, tr_id, tr_name, nominal, price, ...}}`.
 */
class MopulPostpaidRepository(private val db: KeikoDatabase) {
    private val http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15)).build()
    private val json = Json { ignoreUnknownKeys = true; coerceInputValues = true; isLenient = true }

    /** Bills, newest first. */
    fun getHistory(): List<MopulPostpaidModel> = db.mopulPostpaidDao().selectAll().map { it.toModel() }

    /** Stores (or updates, by id) a bill. */
    fun saveTransaction(item: MopulPostpaidModel) {
        require(item.id.isNotBlank()) { "id kosong" }
        db.mopulPostpaidDao().upsert(item.toEntity())
    }

    /** Asks the bill of customer [hp] for product [code]. */
    fun inquiry(phone: String, apiKey: String, code: String, hp: String, refId: String): MopulPostpaidResponse =
        post(buildJsonObject {
            put("commands", "inq-pasca"); put("username", phone); put("code", code); put("hp", hp)
            put("ref_id", refId); put("sign", sign(phone, apiKey, refId))
        })

    /** Pays the bill of an earlier inquiry [trId]. */
    fun pay(phone: String, apiKey: String, trId: String): MopulPostpaidResponse =
        post(buildJsonObject {
            put("commands", "pay-pasca"); put("username", phone); put("tr_id", trId)
            put("sign", sign(phone, apiKey, trId))
        })

    /** State of the transaction [refId]. */
    fun checkStatus(phone: String, apiKey: String, refId: String): MopulPostpaidResponse =
        post(buildJsonObject {
            put("commands", "checkstatus"); put("username", phone); put("ref_id", refId)
            put("sign", sign(phone, apiKey, "cs"))
        })

    private fun post(body: JsonObject): MopulPostpaidResponse {
        val request = HttpRequest.newBuilder(URI.create("${baseUrl()}/api/v1/bill/check"))
            .timeout(Duration.ofSeconds(30))
            .header("Content-Type", "application/json")
            .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
            .build()
        val response = http.send(request, HttpResponse.BodyHandlers.ofString())
        if (response.statusCode() !in 200..299) throw IllegalStateException("Server PPOB menjawab HTTP ${response.statusCode()}")
        val root = json.parseToJsonElement(response.body()).jsonObject
        val data = root["data"]?.let { it as? JsonObject } ?: root
        return json.decodeFromJsonElement(MopulPostpaidResponse.serializer(), data)
    }

    /** Setting `iak_postpaid_url` (the app's settings node), else a system property, else this machine. */
    private fun baseUrl(): String {
        val node = Preferences.userRoot().node(System.getProperty("keikopos.settings.node") ?: "snr.keikopos")
        return (node.get(SETTING_URL, null) ?: System.getProperty(PROPERTY_URL) ?: DEFAULT_URL).trimEnd('/')
    }

    companion object {
        const val SETTING_URL = "iak_postpaid_url"
        const val PROPERTY_URL = "keikopos.iak.postpaid.url"
        const val DEFAULT_URL = "http://localhost:8091"

        fun sign(username: String, apiKey: String, ref: String): String =
            MessageDigest.getInstance("MD5").digest("$username$apiKey$ref".toByteArray())
                .joinToString("") { "%02x".format(it) }
    }
}
