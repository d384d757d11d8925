/*
 * Holds the app's session and device settings in memory and copies each change to a key-value
 * settings store, next to the local database's company, user and access-level tables. The backing
 * values live in the companion object, so every SessionManager instance reads and writes the same
 * state, and instance is the shared one. Startup code should call refreshLocalData once the
 * database is ready, because many backing fields start at fixed values and only that call loads
 * them from settings. Each public setter writes its backing field first and then persists in a
 * background coroutine, so readers see the new value at once. The replace and save methods rewrite
 * tables from models and refresh the cached company and access level.
 */
package snr.keikopos.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.PerusahaanEntity
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.models.HakAksesModel
import snr.keikopos.models.PerusahaanModel
import snr.keikopos.models.ReceiptFormat
import snr.keikopos.models.UsersModel

class SessionManager {
    /**
     * A getter rather than a stored value, so each access goes through DatabaseHelper.database at
     * that moment instead of keeping the instance seen at construction.
     */
    private val db: KeikoDatabase get() = DatabaseHelper.database
    /**
     * Scope for fire-and-forget setting writes; nothing in this class cancels it, so launched
     * writes outlive the call that started them.
     */
    private val backgroundScope = CoroutineScope(Dispatchers.Default)

    /**
     * Store behind every getSetting and saveAsync call of this instance; the companion
     * initialisers create their own AppSettingService objects for their start values.
     */
    private val appSetting = AppSettingService()

    /**
     * Unlike most backing fields, this one lives on the instance and is read from settings when
     * the instance is built; refreshLocalData does not reload it, and the hardwareId setter is its
     * only writer.
     */
    var _hardwareId by mutableStateOf(getSetting("hardware_id") ?: "")

    /**
     * Access-level row that matches the session level; refreshLocalData and replaceHakAkses set
     * it, and clear and softLogout null it. It is Compose state, so screens that read it recompose
     * when it changes.
     */
    var currentHakAkses by mutableStateOf<HakAksesEntity?>(null)

    /**
     * Read-only view of the shared company cache; it changes through applyCurrentPerusahaan,
     * savePerusahaan, refreshLocalData, clear and softLogout.
     */
    val currentPerusahaan: PerusahaanEntity?
        get() = _currentPerusahaan

    /**
     * Null whenever no company is cached, as after clear or when the company table is empty.
     */
    val tipeUsaha: String?
        get() = _currentPerusahaan?.tipeUsaha

    /**
     * Reloads every companion-held field from the settings store, then the company cache from the
     * database. Missing string keys fall back to fixed defaults. Booleans follow two rules: keys
     * tested with != "false" default to true, and keys tested with == "true" default to false.
     * Example: with no AutoQty key, getSetting gives null, null != "false" is true, so autoQty
     * becomes true.
     */
    suspend fun refreshLocalData() {
        _userId = getSetting("userId")
        _uid = getSetting("UID")
        _userName = getSetting("user_name")
        _level = getSetting("level")
        // The lookup reads _level, which was assigned just above, so it uses the freshly loaded
        // value. With a blank or missing level the lookup is skipped and currentHakAkses keeps
        // whatever it held before.
        if (!level.isNullOrBlank()) {
            // Scans every access row and takes the first whose level equals the session level, or
            // null when none match.
            currentHakAkses = db.hakAksesDao().getAllHakAkses().firstOrNull { it.level == level }
        }
        _muEmail = getSetting("muEmail")
        _muPassword = getSetting("muPassword")
        _muExpired = getSetting("muExpired")
        _muRegistered = getSetting("muRegistered")
        _muType = getSetting("muType")
        _muId = getSetting("muId")
        _muNama = getSetting("muNama")
        // Default true unless explicitly "false" is found
        _isRememberMeMaster = getSetting("isRememberMeMaster") != "false"
        _rememberedUserName = getSetting("rememberedUserName")
        _rememberedPassword = getSetting("rememberedPassword")
        _isRememberMeUser = getSetting("isRememberMeUser") == "true"
        _keikoToken = getSetting("keiko_token")
        _jwtToken = getSetting("jwt_token")
        _themeOption = getSetting("theme_option") ?: "default"
        _primaryColor = getSetting("primary_color") ?: "#4FC3F7"
        _styleVariant = getSetting("style_variant") ?: "material"
        _terminalId = getSetting("Terminal_ID") ?: "K1"
        _lokasi = getSetting("Lokasi") ?: "TK"
        _printerName = getSetting("PrinterType") ?: "None"
        _barcodePrinterName = getSetting("BarcodePrinterType") ?: "None"
        _manualPrice = getSetting("ManualPrice") == "true"
        _flexiblePrice = getSetting("FlexiblePrice") == "true"
        _autoQty = getSetting("AutoQty") != "false"
        _autoSatuan = getSetting("AutoSatuan") != "false"
        _autoDisc = getSetting("AutoDisc") != "false"
        _bukaMalam = getSetting("BukaMalam") == "true"
        _printerSupportRaw = getSetting("PrinterSupportRaw") != "false"
        _printerSupportBitmap = getSetting("PrinterSupportBitmap") == "true"


        _pulsaUpsell = getSetting("pulsaUpsell") ?: "2000"
        _postpaidUpsell = getSetting("postpaidUpsell") ?: "2000"
        _plnUpsell = getSetting("plnUpsell") ?: "2500"
        _etollUpsell = getSetting("etollUpsell") ?: "3000"
        _dataUpsell = getSetting("dataUpsell") ?: "2000"
        _gameUpsell = getSetting("gameUpsell") ?: "2000"
        _voucherUpsell = getSetting("voucherUpsell") ?: "2000"
        _pgnUpsell = getSetting("pgnUpsell") ?: "2000"
        _emeteraiUpsell = getSetting("emeteraiUpsell") ?: "2000"
        _otherUpsell = getSetting("otherUpsell") ?: "10"

        _iakPhone = getSetting("iak_phone")
        _iakApiKey = getSetting("iak_api_key")
        _ocrApiKey = getSetting("ocr_api_key")
        _ocrModel = getSetting("ocr_model") ?: "mimo-v2.5-free"
        _ocrProviders = getSetting("ocr_providers") ?: "Opencode ZEN,Opencode GO"
        _ocrBaseUrl = getSetting("ocr_base_url") ?: "https://opencode.ai/zen/go/v1/chat/completions"

        _storeName = getSetting("store_name") ?: ""
        _storeAddress = getSetting("store_address") ?: ""
        _storePhone = getSetting("store_phone") ?: ""
        _storeNpwp = getSetting("store_npwp") ?: ""
        _printerWidth = getSetting("printer_width") ?: "58"
        // Kept as the stored text even when it names no ReceiptFormat constant; only the
        // printerFormat getter maps unknown names to POS.
        val savedPrinterFormat = getSetting("receipt_format") ?: ReceiptFormat.POS.name
        _printerFormat = savedPrinterFormat
        _barcodePrinterWidth = getSetting("barcode_printer_width") ?: "58"
        _isPpobExpanded = getSetting("ppob_expanded") != "false"
        _isCustomerInfoExpanded = getSetting("customer_info_expanded") != "false"
        _supportCashDrawer = getSetting("support_cash_drawer") == "true"
        _cashDrawerOpenWithoutPrint = getSetting("cash_drawer_open_without_print") == "true"
        _supportPoleDisplay = getSetting("support_pole_display") == "true"
        _poleDisplayComPort = getSetting("pole_display_com_port") ?: ""
        _pointKonversi = getSetting("point_konversi")?.toDoubleOrNull() ?: 0.0
        _operationMode = getSetting("operation_mode") ?: "CLOUD_VPS"
        _localServerIp = getSetting("local_server_ip") ?: ""
        _cloudServerUrl = getSetting("cloud_server_url") ?: "https://pos-cloud.example"
        _deviceId = getSetting("device_id") ?: ""

        // Replaces any company set earlier through applyCurrentPerusahaan with whatever the DAO
        // returns, including null when the table is empty.
        _currentPerusahaan = db.perusahaanDao().getPerusahaan()
    }

    /**
     * Sets the company cache from a model without writing the database, so the next
     * refreshLocalData, savePerusahaan, clear or softLogout replaces it. A null model clears the
     * cache. A null ppnVal becomes 0.0 and point is always 0.0, the same as the entity built in
     * savePerusahaan.
     */
    fun applyCurrentPerusahaan(p: PerusahaanModel?) {
        _currentPerusahaan = p?.let {
            PerusahaanEntity(
                id = it.id,
                naPer = it.naPer,
                npwp = it.npwp,
                deskripsi = it.deskripsi,
                alamat = it.alamat,
                tlp = it.tlp,
                promo = it.promo,
                pkp = it.pkp,
                ppnVal = it.ppnVal ?: 0.0,
                point = 0.0,
                resetFaktur = it.resetFaktur,
                tipeUsaha = it.tipeUsaha
            )
        }
    }

    // Properties persisted through AppSettings
    var id: String?
        get() = _uid
        set(v) {
            // Every setter below uses the same order: it updates the in-memory field so readers
            // see the change at once, then queues the write under its settings key. This property
            // maps to the UID key, not to an id key.
            _uid = v
            saveAsync("UID", v)
        }
    var userId: String?
        get() = _userId
        set(v) {
            _userId = v
            saveAsync("userId", v)
        }
    var userName: String?
        get() = _userName
        set(v) {
            _userName = v
            saveAsync("user_name", v)
        }
    var level: String?
        get() = _level
        set(v) {
            _level = v
            saveAsync("level", v)
        }
    var muEmail: String?
        get() = _muEmail
        set(v) {
            _muEmail = v
            saveAsync("muEmail", v)
        }
    var muPassword: String?
        get() = _muPassword
        set(v) {
            _muPassword = v
            saveAsync("muPassword", v)
        }
    var muRegistered: String?
        get() = _muRegistered
        set(v) {
            _muRegistered = v
            saveAsync("muRegistered", v)
        }
    var muType: String?
        get() = _muType
        set(v) {
            _muType = v
            saveAsync("muType", v)
        }
    var muExpired: String?
        get() = _muExpired
        set(v) {
            _muExpired = v
            saveAsync("muExpired", v)
        }
    var muNama: String?
        get() = _muNama
        set(v) {
            _muNama = v
            saveAsync("muNama", v)
        }

    // Login Persistence
    var isRememberMeMaster: Boolean
        get() = _isRememberMeMaster
        set(v) {
            _isRememberMeMaster = v
            // Booleans are stored as the text "true" or "false", which is what the string
            // comparisons in refreshLocalData expect.
            saveAsync("isRememberMeMaster", v.toString())
        }
    var rememberedUserName: String?
        get() = _rememberedUserName
        set(v) {
            _rememberedUserName = v
            saveAsync("rememberedUserName", v)
        }
    var rememberedPassword: String?
        get() = _rememberedPassword
        set(v) {
            _rememberedPassword = v
            saveAsync("rememberedPassword", v)
        }
    var isRememberMeUser: Boolean
        get() = _isRememberMeUser
        set(v) {
            _isRememberMeUser = v
            saveAsync("isRememberMeUser", v.toString())
        }

    var keikoToken: String?
        get() = _keikoToken
        set(v) {
            _keikoToken = v
            saveAsync("keiko_token", v)
        }
    /**
     * Backed by Compose state, so screens that read the token recompose when it is set or cleared.
     */
    var jwtToken: String?
        get() = _jwtToken
        set(v) {
            _jwtToken = v
            saveAsync("jwt_token", v)
        }
    var themeOption: String
        get() = _themeOption
        set(v) {
            _themeOption = v
            saveAsync("theme_option", v)
        }
    var primaryColor: String
        get() = _primaryColor
        set(v) {
            _primaryColor = v
            saveAsync("primary_color", v)
        }
    var styleVariant: String
        get() = _styleVariant
        set(v) {
            _styleVariant = v
            saveAsync("style_variant", v)
        }
    var terminalId: String
        get() = _terminalId
        set(v) {
            _terminalId = v
            saveAsync("Terminal_ID", v)
        }
    var lokasi: String
        get() = _lokasi
        set(v) {
            _lokasi = v
            saveAsync("Lokasi", v)
        }
    var printerName: String
        get() = _printerName
        set(v) {
            _printerName = v
            saveAsync("PrinterType", v)
        }
    var printerWidth: String
        get() = _printerWidth
        set(v) {
            _printerWidth = v
            saveAsync("printer_width", v)
        }
    var printerFormat: ReceiptFormat
        // Fall back to POS when the stored value is not a known format
        get() = try {
            // valueOf throws for any name that is not one of the enum constants, and the catch
            // turns that into POS, so the getter always returns a valid format.
            ReceiptFormat.valueOf(_printerFormat)
        } catch (e: Exception) {
            ReceiptFormat.POS
        }
        set(v) {
            // The enum name is stored, so any value written through this setter parses back with
            // valueOf.
            _printerFormat = v.name
            saveAsync("receipt_format", v.name)
        }
    var barcodePrinterName: String
        get() = _barcodePrinterName
        set(v) {
            _barcodePrinterName = v
            saveAsync("BarcodePrinterType", v)
        }
    var barcodePrinterWidth: String
        get() = _barcodePrinterWidth
        set(v) {
            _barcodePrinterWidth = v
            saveAsync("barcode_printer_width", v)
        }
    var manualPrice: Boolean
        get() = _manualPrice
        set(v) {
            _manualPrice = v
            saveAsync("ManualPrice", v.toString())
        }
    var flexiblePrice: Boolean
        get() = _flexiblePrice
        set(v) {
            _flexiblePrice = v
            saveAsync("FlexiblePrice", v.toString())
        }
    var autoQty: Boolean
        get() = _autoQty
        set(v) {
            _autoQty = v
            saveAsync("AutoQty", v.toString())
        }
    var autoSatuan: Boolean
        get() = _autoSatuan
        set(v) {
            _autoSatuan = v
            saveAsync("AutoSatuan", v.toString())
        }
    var autoDisc: Boolean
        get() = _autoDisc
        set(v) {
            _autoDisc = v
            saveAsync("AutoDisc", v.toString())
        }
    var bukaMalam: Boolean
        get() = _bukaMalam
        set(v) {
            _bukaMalam = v
            saveAsync("BukaMalam", v.toString())
        }
    var printerSupportRaw: Boolean
        get() = _printerSupportRaw
        set(v) {
            _printerSupportRaw = v
            saveAsync("PrinterSupportRaw", v.toString())
        }
    var printerSupportBitmap: Boolean
        get() = _printerSupportBitmap
        set(v) {
            _printerSupportBitmap = v
            saveAsync("PrinterSupportBitmap", v.toString())
        }
    var printerSupportAutocut: Boolean
        get() = _printerSupportAutocut
        set(value) {
            _printerSupportAutocut = value
            saveAsync("PrinterSupportAutocut", value.toString())
        }

    /**
     * operationMode and the server address fields below are Compose state; clear and softLogout
     * reset them to their fallbacks without persisting the reset.
     */
    var operationMode: String
        get() = _operationMode
        set(value) {
            _operationMode = value
            saveAsync("operation_mode", value)
        }
    var localServerIp: String
        get() = _localServerIp
        set(value) {
            _localServerIp = value
            saveAsync("local_server_ip", value)
        }
    var cloudServerUrl: String
        get() = _cloudServerUrl
        set(value) {
            _cloudServerUrl = value
            saveAsync("cloud_server_url", value)
        }
    var deviceId: String
        get() = _deviceId
        set(value) {
            _deviceId = value
            saveAsync("device_id", value)
        }
    var hardwareId: String
        get() = _hardwareId
        set(value) {
            _hardwareId = value
            saveAsync("hardware_id", value)
        }

    var isPpobExpanded: Boolean
        get() = _isPpobExpanded
        set(v) {
            _isPpobExpanded = v
            saveAsync("ppob_expanded", v.toString())
        }
    var isCustomerInfoExpanded: Boolean
        get() = _isCustomerInfoExpanded
        set(v) {
            _isCustomerInfoExpanded = v
            saveAsync("customer_info_expanded", v.toString())
        }


    // PPOB Upsell Persistence
    var pulsaUpsell: String
        get() = _pulsaUpsell
        set(v) {
            _pulsaUpsell = v
            saveAsync("pulsaUpsell", v)
        }
    var postpaidUpsell: String
        get() = _postpaidUpsell
        set(v) {
            _postpaidUpsell = v
            saveAsync("postpaidUpsell", v)
        }
    var plnUpsell: String
        get() = _plnUpsell
        set(v) {
            _plnUpsell = v
            saveAsync("plnUpsell", v)
        }
    var etollUpsell: String
        get() = _etollUpsell
        set(v) {
            _etollUpsell = v
            saveAsync("etollUpsell", v)
        }
    var dataUpsell: String
        get() = _dataUpsell
        set(v) {
            _dataUpsell = v
            saveAsync("dataUpsell", v)
        }
    var gameUpsell: String
        get() = _gameUpsell
        set(v) {
            _gameUpsell = v
            saveAsync("gameUpsell", v)
        }
    var voucherUpsell: String
        get() = _voucherUpsell
        set(v) {
            _voucherUpsell = v
            saveAsync("voucherUpsell", v)
        }
    var pgnUpsell: String
        get() = _pgnUpsell
        set(v) {
            _pgnUpsell = v
            saveAsync("pgnUpsell", v)
        }
    var emeteraiUpsell: String
        get() = _emeteraiUpsell
        set(v) {
            _emeteraiUpsell = v
            saveAsync("emeteraiUpsell", v)
        }
    var otherUpsell: String
        get() = _otherUpsell
        set(v) {
            _otherUpsell = v
            saveAsync("otherUpsell", v)
        }

    // IAK Merchant Config
    var iakPhone: String?
        get() = _iakPhone
        set(v) {
            _iakPhone = v
            saveAsync("iak_phone", v)
        }
    var iakApiKey: String?
        get() = _iakApiKey
        set(v) {
            _iakApiKey = v
            saveAsync("iak_api_key", v)
        }

    // OCR Config
    var ocrApiKey: String?
        get() = _ocrApiKey
        set(v) {
            _ocrApiKey = v
            saveAsync("ocr_api_key", v)
        }
    var ocrModel: String
        get() = _ocrModel
        set(v) {
            _ocrModel = v
            saveAsync("ocr_model", v)
        }
    var ocrProviders: String
        get() = _ocrProviders
        set(v) {
            _ocrProviders = v
            saveAsync("ocr_providers", v)
        }
    var ocrBaseUrl: String
        get() = _ocrBaseUrl
        set(v) {
            _ocrBaseUrl = v
            saveAsync("ocr_base_url", v)
        }

    // Store Identity
    var storeName: String
        get() = _storeName
        set(v) {
            _storeName = v
            saveAsync("store_name", v)
        }
    var storeAddress: String
        get() = _storeAddress
        set(v) {
            _storeAddress = v
            saveAsync("store_address", v)
        }
    var storePhone: String
        get() = _storePhone
        set(v) {
            _storePhone = v
            saveAsync("store_phone", v)
        }
    var storeNpwp: String
        get() = _storeNpwp
        set(v) {
            _storeNpwp = v
            saveAsync("store_npwp", v)
        }

    // Hardware & Cash Drawer
    var supportCashDrawer: Boolean
        get() = _supportCashDrawer
        set(v) {
            _supportCashDrawer = v
            saveAsync("support_cash_drawer", v.toString())
        }
    var cashDrawerOpenWithoutPrint: Boolean
        get() = _cashDrawerOpenWithoutPrint
        set(v) {
            _cashDrawerOpenWithoutPrint = v
            saveAsync("cash_drawer_open_without_print", v.toString())
        }

    // Pole Display
    var supportPoleDisplay: Boolean
        get() = _supportPoleDisplay
        set(v) {
            _supportPoleDisplay = v
            saveAsync("support_pole_display", v.toString())
        }
    var poleDisplayComPort: String
        get() = _poleDisplayComPort
        set(v) {
            _poleDisplayComPort = v
            saveAsync("pole_display_com_port", v)
        }

    // Point Reward
    var pointKonversi: Double
        get() = _pointKonversi
        set(v) {
            _pointKonversi = v
            saveAsync("point_konversi", v.toString())
        }

    /**
     * Synchronous read; a null result is what triggers each caller's fallback value.
     */
    private fun getSetting(key: String): String? = appSetting.getItem(key)

    /**
     * Launches the write on Dispatchers.Default and returns at once. The caller does not wait and
     * gets nothing back from setItem. A null value is passed to setItem unchanged.
     */
    private fun saveAsync(key: String, value: String?) {
        backgroundScope.launch {
            appSetting.setItem(key, value)
        }
    }

    /**
     * Deletes every user row, then upserts each model one after another in list order; an empty
     * list leaves the table empty.
     */
    suspend fun replaceUsers(users: List<UsersModel>) {
        db.userDao().deleteAll()
        users.forEach { saveUser(it) }
    }

    /**
     * Clears the table before saving. Each savePerusahaan call also reloads the company cache and
     * may rewrite the store identity, so the cache ends up as the DAO's row after the last save.
     */
    suspend fun replacePerusahaan(perusahaan: List<PerusahaanModel>) {
        db.perusahaanDao().deleteAll()
        perusahaan.forEach { savePerusahaan(it) }
    }

    suspend fun replaceHakAkses(hakAkses: List<HakAksesModel>) {
        db.hakAksesDao().deleteAll()
        hakAkses.forEach { saveHakAkses(it) }
        // Recomputed after the reload so the cached access matches the new rows; it becomes null
        // when no row has the session level. Unlike refreshLocalData, this step does not check for
        // a blank level first.
        currentHakAkses = db.hakAksesDao().getAllHakAkses().firstOrNull { it.level == level }
    }

    suspend fun savePerusahaan(p: PerusahaanModel) {
        // Arguments are positional up to tipeUsaha. The tenth argument, point, is fixed at 0.0,
        // and a null ppnVal becomes 0.0.
        val entity = PerusahaanEntity(p.id, p.naPer, p.npwp, p.deskripsi, p.alamat, p.tlp, p.promo, p.pkp, p.ppnVal ?: 0.0, 0.0, p.resetFaktur, tipeUsaha = p.tipeUsaha)
        db.perusahaanDao().upsert(entity)
        
        // Sync store identity with company data
        if (p.id == muEmail) {
            storeName = p.naPer
            storeAddress = p.alamat ?: ""
            storePhone = p.tlp ?: ""
            storeNpwp = p.npwp ?: ""
        }
        
        // Re-read from the DAO rather than built from p, so the cache holds whichever row
        // getPerusahaan returns, which need not be the one just saved.
        _currentPerusahaan = db.perusahaanDao().getPerusahaan()
    }

    suspend fun saveUser(u: UsersModel) {
        // isDirty is written as 0 for every row that arrives through here.
        db.userDao().upsert(UserEntity(u.id, u.userId, u.userName, u.password, u.level, u.rowVersion, u.isDeleted, isDirty = 0))
    }

    suspend fun saveHakAkses(h: HakAksesModel) {
        db.hakAksesDao().upsert(HakAksesEntity(h.id, h.level, h.permissions, h.rowVersion, h.isDeleted))
    }

    /**
     * Reads straight from the database and leaves the cached currentPerusahaan unchanged.
     */
    suspend fun getPerusahaan(): PerusahaanEntity? {
        return db.perusahaanDao().getPerusahaan()
    }

    suspend fun clearSettings() {
        // Wipes the store first, so the refreshLocalData that follows sets every field to its
        // fallback. The company cache is still read from the database, which this method does not
        // clear.
        appSetting.clearAll()
        refreshLocalData()
    }

    /**
     * Deletes four tables and resets the session fields in memory only. No setter is used, so the
     * settings store keeps its values and a later refreshLocalData reads them back. Printer, theme
     * and other device preferences are left as they are.
     */
    suspend fun clear() {
        db.barangDao().deleteAll()
        db.userDao().deleteAll()
        db.perusahaanDao().deleteAll()
        db.hakAksesDao().deleteAll()
        
        _uid = null
        _userId = null
        _userName = null
        _level = null
        _muEmail = null
        _muPassword = null
        _muType = null
        _muNama = null
        _muExpired = null
        _muRegistered = null
        _keikoToken = null
        _jwtToken = null
        _currentPerusahaan = null
        currentHakAkses = null
        // Connection fields return to the same fallbacks that refreshLocalData uses for missing
        // keys.
        _operationMode = "CLOUD_VPS"
        _localServerIp = ""
        _cloudServerUrl = "https://pos-cloud.example"
        FallbackManager.clearFallback()
    }

    /**
     * Same in-memory reset as clear, but no tables are deleted, so barang, user, company and
     * access rows stay in the database.
     */
    suspend fun softLogout() {
        _uid = null
        _userId = null
        _userName = null
        _level = null
        _muEmail = null
        _muPassword = null
        _muType = null
        _muNama = null
        _muExpired = null
        _muRegistered = null
        _keikoToken = null
        _jwtToken = null
        _currentPerusahaan = null
        currentHakAkses = null
        _operationMode = "CLOUD_VPS"
        _localServerIp = ""
        _cloudServerUrl = "https://pos-cloud.example"
        FallbackManager.clearFallback()
    }

    /**
     * Backing storage shared by all instances, since companion fields exist once per class. Fields
     * declared with mutableStateOf notify Compose readers on change. The plain vars do not, so UI
     * that reads them only updates when something else recomposes it.
     */
    companion object {
        /**
         * Created when the companion initialises; getInstance returns this same object.
         */
        @JvmField val instance = SessionManager()
        fun getInstance() = instance

        /**
         * Compose state, so screens showing company data or tipeUsaha recompose when the cache is
         * replaced.
         */
        private var _currentPerusahaan by mutableStateOf<PerusahaanEntity?>(null)
        private var _userId: String? = null
        private var _userName: String? = null
        private var _level: String? = null
        /**
         * Read from settings at class load, so muEmail has its stored value before
         * refreshLocalData runs, unlike the plain fields around it, which start null.
         */
        private var _muEmail by mutableStateOf<String?>(AppSettingService().getItem("muEmail"))
        private var _uid: String? = null
        private var _muPassword: String? = null
        private var _muExpired: String? = null
        private var _muRegistered: String? = null
        private var _muType: String? = null
        private var _muId: String? = null
        private var _muNama: String? = null
        private var _isRememberMeMaster: Boolean = true
        private var _rememberedUserName: String? = null
        private var _rememberedPassword: String? = null
        private var _isRememberMeUser: Boolean = false
        private var _keikoToken: String? = null
        private var _jwtToken by mutableStateOf<String?>(null)
        /**
         * Read from settings at class load with "dark" as the start value, so the theme is set
         * before refreshLocalData runs and replaces it.
         */
        private var _themeOption by mutableStateOf(AppSettingService().getItem("theme_option") ?: "dark")
        private var _primaryColor by mutableStateOf(AppSettingService().getItem("primary_color") ?: "#4FC3F7")
        private var _styleVariant by mutableStateOf(AppSettingService().getItem("style_variant") ?: "material")
        /**
         * Plain start values that stay in effect until refreshLocalData loads the stored ones.
         */
        private var _terminalId: String = "K1"
        private var _lokasi: String = "TK"
        private var _printerName: String = ""
        private var _printerWidth: String = "58"
        private var _printerFormat: String = "POS"
        private var _barcodePrinterName: String = ""
        private var _barcodePrinterWidth: String = "58"
        private var _manualPrice: Boolean = false
        private var _flexiblePrice: Boolean = false
        private var _autoQty: Boolean = true
        private var _autoSatuan: Boolean = true
        private var _autoDisc: Boolean = true
        private var _bukaMalam: Boolean = false
        private var _printerSupportRaw: Boolean = true
        private var _printerSupportBitmap: Boolean = false
        private var _printerSupportAutocut: Boolean = true
        private var _operationMode by mutableStateOf(AppSettingService().getItem("operation_mode") ?: "CLOUD_VPS")
        private var _localServerIp by mutableStateOf(AppSettingService().getItem("local_server_ip") ?: "")
        private var _cloudServerUrl by mutableStateOf(AppSettingService().getItem("cloud_server_url") ?: "https://pos-cloud.example")
        private var _deviceId by mutableStateOf(AppSettingService().getItem("device_id") ?: "")
        /**
         * Loaded at class load with the same != "false" rule that refreshLocalData uses, so a
         * missing key starts as true.
         */
        private var _isPpobExpanded: Boolean = AppSettingService().getItem("ppob_expanded") != "false"
        private var _isCustomerInfoExpanded: Boolean = AppSettingService().getItem("customer_info_expanded") != "false"
        private var _pulsaUpsell: String = "2000"
        private var _postpaidUpsell: String = "2000"
        private var _plnUpsell: String = "2500"
        private var _etollUpsell: String = "3000"
        private var _dataUpsell: String = "2000"
        private var _gameUpsell: String = "2000"
        private var _voucherUpsell: String = "2000"
        private var _pgnUpsell: String = "2000"
        private var _emeteraiUpsell: String = "2000"
        private var _otherUpsell: String = "10"
        private var _iakPhone: String? = null
        private var _iakApiKey: String? = null
        private var _ocrApiKey: String? = null
        private var _ocrModel: String = "mimo-v2.5-free"
        private var _ocrProviders: String = "Opencode ZEN,Opencode GO"
        private var _ocrBaseUrl: String = "https://opencode.ai/zen/go/v1/chat/completions"
        private var _storeName: String = ""
        private var _storeAddress: String = ""
        private var _storePhone: String = ""
        private var _storeNpwp: String = ""
        /**
         * Loaded at class load with the == "true" rule, so a missing key starts as false.
         */
        private var _supportCashDrawer: Boolean = AppSettingService().getItem("support_cash_drawer") == "true"
        private var _cashDrawerOpenWithoutPrint: Boolean = AppSettingService().getItem("cash_drawer_open_without_print") == "true"
        private var _supportPoleDisplay: Boolean = AppSettingService().getItem("support_pole_display") == "true"
        private var _poleDisplayComPort: String = AppSettingService().getItem("pole_display_com_port") ?: ""
        /**
         * Example: a stored "0.25" starts as 0.25, and a missing or unparsable value starts as
         * 0.0.
         */
        private var _pointKonversi: Double = AppSettingService().getItem("point_konversi")?.toDoubleOrNull() ?: 0.0
    }

    /**
     * Returns true when the app already has enough merchant context to bypass master login.
     */
    suspend fun hasTenantBootstrapData(): Boolean {
        // True exactly when the DAO returns a company row; no user, level or token is checked.
        val hasPerusahaan = db.perusahaanDao().getPerusahaan() != null

        return hasPerusahaan
    }

    /**
     * Delegates entirely to hasTenantBootstrapData, so a stored company row is the only condition
     * for skipping.
     */
    suspend fun canSkipMasterLogin(): Boolean {
        return hasTenantBootstrapData()
    }
}
