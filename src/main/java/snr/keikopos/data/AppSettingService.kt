/*
 * Wraps a multiplatform Settings store as a key-value store of app preferences, with string,
 * boolean and double values and a getter/setter pair for each named key. Every string accessor
 * goes through getItem and setItem. The boolean and double accessors first try the store's native
 * typed call and, if it throws, fall back to a string form, so a value written by one path can be
 * read back by the other. Getters supply defaults when a key is absent, so most callers need no
 * null checks. clearAll removes a fixed list of keys rather than emptying the whole store.
 */
package snr.keikopos.data

import com.russhwolf.settings.Settings
import snr.keikopos.hardware.LabelSize
import snr.keikopos.services.BaseUrl

/**
 * The store defaults to the shared snr.keikopos.settings instance; passing another Settings makes
 * every read and write in this class go to that store instead.
 */
class AppSettingService(
    private val settings: Settings = snr.keikopos.settings
) {
    fun setItem(key: String, value: String?) {
        // A null value deletes the key instead of storing anything, so a later getItem returns
        // null just as for a key that was never set.
        if (value == null) {
            settings.remove(key)
        } else {
            settings.putString(key, value)
        }
    }

    fun getItem(key: String): String? {
        // If getStringOrNull throws, the key is read again with getString using a marker as the
        // default, and getting the marker back means the key was absent. A stored value equal to
        // the marker text is also reported as null.
        return try {
            settings.getStringOrNull(key)
        } catch (e: Throwable) {
            // Fall back to getString with a sentinel default that stands for "no value"
            val marker = "__KEIKO_POS__NULL__MARKER__"
            val v = settings.getString(key, marker)
            if (v == marker) null else v
        }
    }

    fun setBooleanItem(key: String, value: Boolean) {
        try {
            settings.putBoolean(key, value)
        } catch (e: Throwable) {
            // If the native boolean write throws, the value is stored as the text "true" or
            // "false", which the fallback path of getBooleanItem can parse.
            setItem(key, value.toString())
        }
    }

    fun getBooleanItem(key: String, defaultValue: Boolean = false): Boolean {
        return try {
            settings.getBoolean(key, defaultValue)
        } catch (e: Throwable) {
            // This fallback runs when getBoolean throws. An absent key gives defaultValue, and the
            // result is true only for the text true in any letter case, so "TRUE" gives true while
            // "yes" or "1" give false.
            val v = getItem(key) ?: return defaultValue
            v.equals("true", ignoreCase = true)
        }
    }

    fun setDecimalItem(key: String, value: Double) {
        try {
            settings.putDouble(key, value)
        } catch (e: Throwable) {
            setItem(key, value.toString())
        }
    }

    fun getDecimalItem(key: String, defaultValue: Double = 0.0): Double {
        return try {
            settings.getDouble(key, defaultValue)
        } catch (e: Throwable) {
            val v = getItem(key) ?: return defaultValue
            // Boolean text written by the fallback of setBooleanItem is read as 1.0 or 0.0. Other
            // text is parsed, so "12.5" gives 12.5 and "abc" gives defaultValue.
            when {
                v.equals("true", ignoreCase = true) -> 1.0
                v.equals("false", ignoreCase = true) -> 0.0
                else -> v.toDoubleOrNull() ?: defaultValue
            }
        }
    }

    fun removeItem(key: String) {
        settings.remove(key)
    }
    
    fun clearAll() {
        // Only these keys are removed. Keys not listed, such as device_id, KitchenPrinterName,
        // FlexiblePrice and the receipt styling keys, keep their values, so any new key that must
        // be reset needs an entry here.
        val keys = listOf(
            "UID",
            "userId",
            "user_name",
            "level",
            "muEmail",
            "muPassword",
            "muRegistered",
            "muExpired",
            "muType",
            "naPer",
            "isRememberMeMaster",
            "rememberedUserName",
            "rememberedPassword",
            "isRememberMeUser",
            "keiko_token",
            "theme_option",
            "Terminal_ID",
            "Lokasi",
            "PrinterType",
            "printer_width",
            "BarcodePrinterType",
            "barcode_printer_width",
            "ManualPrice",
            "AutoQty",
            "AutoSatuan",
            "AutoDisc",
            "BukaMalam",
            "PrinterSupportRaw",
            "PrinterSupportBitmap",
            "PrinterSupportAutocut",
            "pulsaUpsell",
            "postpaidUpsell",
            "plnUpsell",
            "etollUpsell",
            "dataUpsell",
            "gameUpsell",
            "voucherUpsell",
            "pgnUpsell",
            "emeteraiUpsell",
            "otherUpsell",
            "iak_phone",
            "iak_api_key",
            "ppob_expanded",
            "customer_info_expanded",
            "store_name",
            "store_address",
            "store_phone",
            "store_npwp",
            "operation_mode",
            "local_server_ip",
            "cloud_server_url",
            "enable_debug_log"
        )
        // Each removal is wrapped on its own, so one failing key does not stop the remaining keys
        // from being removed.
        keys.forEach {
            try {
                settings.remove(it)
            } catch (e: Throwable) {
                // ignore failures for individual keys
            }
        }
    }

    // --- Helper Methods ---
    
    fun hasMasterLogin(): Boolean {
        // Both master credentials must be present and non-empty, so an empty string stored for
        // either one counts as no login.
        val email = getItem("muEmail")
        val pass = getItem("muPassword")
        return !email.isNullOrEmpty() && !pass.isNullOrEmpty()
    }
    
    fun clearMasterLogin() {
        // Removes only the two credential keys. muRegistered, muExpired, muType and the
        // remember-me values stay in place.
        removeItem("muEmail")
        removeItem("muPassword")
    }

    // Properties
    fun getUid(): String? = getItem("UID")
    fun setUid(uid: String) = setItem("UID", uid)

    fun getLokasi(): String? = getItem("Lokasi")
    fun setLokasi(lokasi: String) = setItem("Lokasi", lokasi)

    fun getUserName() = getItem("user_name")
    fun setUserName(name: String) = setItem("user_name", name)

    fun getUserId() = getItem("userId")
    fun setUserId(userId: String) = setItem("userId", userId)

    fun getLevel() = getItem("level")
    fun setLevel(level: String) = setItem("level", level)

    /**
     * Never returns null. An unset Terminal_ID reads as K1, but an empty stored string is returned
     * as is, because the fallback applies only to null.
     */
    fun getTerminalId(): String = getItem("Terminal_ID") ?: "K1"
    
    fun getMuEmail() = getItem("muEmail")
    fun setMuEmail(email: String) = setItem("muEmail", email)

    fun getMuPassword() = getItem("muPassword")
    fun setMuPassword(password: String) = setItem("muPassword", password)
    
    fun getMuRegistered() = getItem("muRegistered")
    fun setMuRegistered(key: String) = setItem("muRegistered", key)

    fun getMuExpired() = getItem("muExpired")
    fun setMuExpired(key: String) = setItem("muExpired", key)

    fun getMuType() = getItem("muType")
    fun setMuType(key: String) = setItem("muType", key)

    fun getNaper() = getItem("naPer")
    fun setNaper(key: String) = setItem("naPer", key)
    
    /**
     * Boolean flags read false when never set, through the default of getBooleanItem.
     */
    fun isRememberMeMaster(): Boolean = getBooleanItem("isRememberMeMaster")
    fun setRememberMeMaster(value: Boolean) = setBooleanItem("isRememberMeMaster", value)
    
    fun isRememberMeUser(): Boolean = getBooleanItem("isRememberMeUser")
    fun setRememberMeUser(value: Boolean) = setBooleanItem("isRememberMeUser", value)
    
    fun getRememberedUserName() = getItem("rememberedUserName")
    fun setRememberedUserName(name: String) = setItem("rememberedUserName", name)
    
    fun getRememberedPassword() = getItem("rememberedPassword")
    fun setRememberedPassword(pw: String) = setItem("rememberedPassword", pw)
    
    fun getKeikoToken() = getItem("keiko_token")
    fun setKeikoToken(token: String) = setItem("keiko_token", token)

    fun getThemeOption() = getItem("theme_option")
    fun setThemeOption(option: String) = setItem("theme_option", option)

    fun setTerminalId(terminalId: String) = setItem("Terminal_ID", terminalId)

    fun getPrinterType() = getItem("PrinterType")
    fun setPrinterType(type: String) = setItem("PrinterType", type)

    /**
     * Returns an empty string rather than null when no kitchen printer name is stored.
     */
    fun getKitchenPrinterName(): String = getItem("KitchenPrinterName") ?: ""
    fun setKitchenPrinterName(value: String) = setItem("KitchenPrinterName", value)

    fun getBarcodePrinterType() = getItem("BarcodePrinterType")
    fun setBarcodePrinterType(type: String) = setItem("BarcodePrinterType", type)

    fun isManualPrice(): Boolean = getBooleanItem("ManualPrice")
    fun setManualPrice(enabled: Boolean) = setBooleanItem("ManualPrice", enabled)
    fun isFlexiblePrice(): Boolean = getBooleanItem("FlexiblePrice")
    fun setFlexiblePrice(enabled: Boolean) = setBooleanItem("FlexiblePrice", enabled)

    fun isAutoQty(): Boolean = getBooleanItem("AutoQty")
    fun setAutoQty(enabled: Boolean) = setBooleanItem("AutoQty", enabled)

    fun isAutoSatuan(): Boolean = getBooleanItem("AutoSatuan")
    fun setAutoSatuan(enabled: Boolean) = setBooleanItem("AutoSatuan", enabled)

    fun isAutoDisc(): Boolean = getBooleanItem("AutoDisc")
    fun setAutoDisc(enabled: Boolean) = setBooleanItem("AutoDisc", enabled)

    fun isBukaMalam(): Boolean = getBooleanItem("BukaMalam")
    fun setBukaMalam(enabled: Boolean) = setBooleanItem("BukaMalam", enabled)

    fun isPrinterSupportRaw(): Boolean = getBooleanItem("PrinterSupportRaw")
    fun setPrinterSupportRaw(enabled: Boolean) = setBooleanItem("PrinterSupportRaw", enabled)

    fun isPrinterSupportBitmap(): Boolean = getBooleanItem("PrinterSupportBitmap")
    fun setPrinterSupportBitmap(enabled: Boolean) = setBooleanItem("PrinterSupportBitmap", enabled)

    fun isPrinterSupportAutocut(): Boolean = getBooleanItem("PrinterSupportAutocut")
    fun setPrinterSupportAutocut(enabled: Boolean) = setBooleanItem("PrinterSupportAutocut", enabled)

    /**
     * Upsell amounts read 0.0 when unset. They are written through setDecimalItem, so each one may
     * be held as a native double or as text, depending on which path succeeded.
     */
    fun getPulsaUpsell(): Double = getDecimalItem("pulsaUpsell")
    fun setPulsaUpsell(value: Double) = setDecimalItem("pulsaUpsell", value)

    fun getPostpaidUpsell(): Double = getDecimalItem("postpaidUpsell")
    fun setPostpaidUpsell(value: Double) = setDecimalItem("postpaidUpsell", value)

    fun getPlnUpsell(): Double = getDecimalItem("plnUpsell")
    fun setPlnUpsell(value: Double) = setDecimalItem("plnUpsell", value)

    fun getEtollUpsell(): Double = getDecimalItem("etollUpsell")
    fun setEtollUpsell(value: Double) = setDecimalItem("etollUpsell", value)

    fun getDataUpsell(): Double = getDecimalItem("dataUpsell")
    fun setDataUpsell(value: Double) = setDecimalItem("dataUpsell", value)

    fun getGameUpsell(): Double = getDecimalItem("gameUpsell")
    fun setGameUpsell(value: Double) = setDecimalItem("gameUpsell", value)

    fun getVoucherUpsell(): Double = getDecimalItem("voucherUpsell")
    fun setVoucherUpsell(value: Double) = setDecimalItem("voucherUpsell", value)

    fun getPgnUpsell(): Double = getDecimalItem("pgnUpsell")
    fun setPgnUpsell(value: Double) = setDecimalItem("pgnUpsell", value)

    fun getEmeteraiUpsell(): Double = getDecimalItem("emeteraiUpsell")
    fun setEmeteraiUpsell(value: Double) = setDecimalItem("emeteraiUpsell", value)

    fun getOtherUpsell(): Double = getDecimalItem("otherUpsell")
    fun setOtherUpsell(value: Double) = setDecimalItem("otherUpsell", value)

    fun getIakPhone() = getItem("iak_phone")
    fun setIakPhone(phone: String) = setItem("iak_phone", phone)

    fun getIakApiKey() = getItem("iak_api_key")
    fun setIakApiKey(key: String) = setItem("iak_api_key", key)

    // Store Information for Receipts
    fun getStoreName(): String = getItem("store_name") ?: getNaper() ?: "KEIKO POS"
    /**
     * getStoreName above tries store_name, then naPer, then KEIKO POS. Only a missing key moves it
     * to the next step, so an empty store_name set here yields an empty name.
     */
    fun setStoreName(value: String) = setItem("store_name", value)
    
    fun getStoreAddress(): String = getItem("store_address") ?: ""
    fun setStoreAddress(value: String) = setItem("store_address", value)
    
    fun getStorePhone(): String = getItem("store_phone") ?: ""
    fun setStorePhone(value: String) = setItem("store_phone", value)
    
    fun getStoreNpwp(): String = getItem("store_npwp") ?: ""
    fun setStoreNpwp(value: String) = setItem("store_npwp", value)

    // Aliases (Printer)
    fun getPrinterName() = getItem("PrinterType") ?: ""
    /**
     * getPrinterName and this setter use the same PrinterType key as getPrinterType and
     * setPrinterType, so a write through either pair is seen by both. getPrinterName gives an
     * empty string where getPrinterType gives null.
     */
    fun setPrinterName(value: String) = setItem("PrinterType", value)

    /**
     * Widths are stored as decimal text and parsed with toIntOrNull, so "80" gives 80, while a
     * missing key or text such as "80mm" gives 58.
     */
    fun getPrinterWidth() = getItem("printer_width")?.toIntOrNull() ?: 58
    fun setPrinterWidth(value: Int) = setItem("printer_width", value.toString())

    fun getBarcodePrinterWidth() = getItem("barcode_printer_width")?.toIntOrNull() ?: 58
    fun setBarcodePrinterWidth(value: Int) = setItem("barcode_printer_width", value.toString())

    /**
     * An unset label size falls back to the label of LabelSize.DEFAULT.
     */
    fun getBarcodeLabelSize() = getItem("barcode_label_size") ?: LabelSize.DEFAULT.label
    fun setBarcodeLabelSize(value: String) = setItem("barcode_label_size", value)

    // --- Server Settings ---
    fun getOperationMode() = getItem("operation_mode") ?: "CLOUD_VPS"
    /**
     * getOperationMode above returns CLOUD_VPS when nothing is stored. The mode is free text, so
     * any string written here is returned unchecked.
     */
    fun setOperationMode(mode: String) = setItem("operation_mode", mode)

    fun getLocalServerIp() = getItem("local_server_ip") ?: ""
    fun setLocalServerIp(ip: String) = setItem("local_server_ip", ip)

    /**
     * An unset cloud URL falls back to BaseUrl.BASE_URL, and a stored URL overrides it until the
     * key is removed. clearAll removes cloud_server_url along with local_server_ip and
     * operation_mode.
     */
    fun getCloudServerUrl() = getItem("cloud_server_url") ?: BaseUrl.BASE_URL
    fun setCloudServerUrl(url: String) = setItem("cloud_server_url", url)

    fun getDeviceId() = getItem("device_id") ?: ""
    fun setDeviceId(id: String) = setItem("device_id", id)

    // Receipt Styling
    fun getReceiptFormat() = getItem("receipt_format") ?: "POS"
    /**
     * getReceiptFormat above defaults to POS. The integer values below are stored as text like the
     * printer widths, each with its own default: medium 84, 30, 10 and 4, and wartel 42, 18, 15
     * and 4. A default is used whenever the stored text is missing or is not an integer.
     */
    fun setReceiptFormat(value: String) = setItem("receipt_format", value)

    fun getMediumCpl() = getItem("medium_cpl")?.toIntOrNull() ?: 84
    fun setMediumCpl(value: Int) = setItem("medium_cpl", value.toString())

    fun getMediumLenNama() = getItem("medium_len_nama")?.toIntOrNull() ?: 30
    fun setMediumLenNama(value: Int) = setItem("medium_len_nama", value.toString())

    fun getMediumIpp() = getItem("medium_ipp")?.toIntOrNull() ?: 10
    fun setMediumIpp(value: Int) = setItem("medium_ipp", value.toString())

    fun getMediumLf() = getItem("medium_lf")?.toIntOrNull() ?: 4
    fun setMediumLf(value: Int) = setItem("medium_lf", value.toString())

    fun getWartelCpl() = getItem("wartel_cpl")?.toIntOrNull() ?: 42
    fun setWartelCpl(value: Int) = setItem("wartel_cpl", value.toString())

    fun getWartelLenNama() = getItem("wartel_len_nama")?.toIntOrNull() ?: 18
    fun setWartelLenNama(value: Int) = setItem("wartel_len_nama", value.toString())

    fun getWartelIpp() = getItem("wartel_ipp")?.toIntOrNull() ?: 15
    fun setWartelIpp(value: Int) = setItem("wartel_ipp", value.toString())

    fun getWartelLf() = getItem("wartel_lf")?.toIntOrNull() ?: 4
    fun setWartelLf(value: Int) = setItem("wartel_lf", value.toString())

    /**
     * Promo text reads as an empty string when unset and, like the receipt styling values, is not
     * among the keys clearAll removes.
     */
    fun getPromoText() = getItem("promo_text") ?: ""
    fun setPromoText(value: String) = setItem("promo_text", value)

}
