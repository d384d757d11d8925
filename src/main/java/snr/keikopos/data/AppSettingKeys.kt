/*
 * Collects the string constants named as setting keys, each a compile-time const that Kotlin
 * inlines at every use site. The spellings mix camelCase, snake_case and capitalised forms, so a
 * value must be read as written here, not derived from its constant's name. No two values repeat,
 * and a new key that repeated an existing string would make two names refer to the same key.
 */
package snr.keikopos.data

object AppSettingKeys {
  const val UID: String = "UID"

  /**
   * The value is camelCase while USER_NAME just below is snake_case, so copy each key's exact
   * spelling from here.
   */
  const val USER_ID: String = "userId"

  const val USER_NAME: String = "user_name"

  const val LEVEL: String = "level"

  /**
   * The seven MU_ keys share a lowercase "mu" prefix followed by a capitalised word, e.g. MU_NAMA
   * is "muNama".
   */
  const val MU_EMAIL: String = "muEmail"

  const val MU_PASSWORD: String = "muPassword"

  const val MU_REGISTERED: String = "muRegistered"

  const val MU_EXPIRED: String = "muExpired"

  const val MU_TYPE: String = "muType"

  const val MU_ID: String = "muId"

  const val MU_NAMA: String = "muNama"

  const val NAPER: String = "naPer"

  const val IS_REMEMBER_ME_MASTER: String = "isRememberMeMaster"

  const val REMEMBERED_USERNAME: String = "rememberedUserName"

  const val REMEMBERED_PASSWORD: String = "rememberedPassword"

  const val IS_REMEMBER_ME_USER: String = "isRememberMeUser"

  const val KEIKO_TOKEN: String = "keiko_token"

  const val JWT_TOKEN: String = "jwt_token"

  const val THEME_OPTION: String = "theme_option"

  const val PRIMARY_COLOR: String = "primary_color"

  /**
   * The value keeps an uppercase ID after a capitalised word, and string matching is
   * case-sensitive, so "terminal_id" would be a different key.
   */
  const val TERMINAL_ID: String = "Terminal_ID"

  const val LOKASI: String = "Lokasi"

  /**
   * The value is "PrinterType", not a form of this constant's name; BARCODE_PRINTER_NAME below
   * follows the same pattern with "BarcodePrinterType".
   */
  const val PRINTER_NAME: String = "PrinterType"

  const val PRINTER_WIDTH: String = "printer_width"

  const val KITCHEN_PRINTER_NAME: String = "KitchenPrinterName"

  const val BARCODE_PRINTER_NAME: String = "BarcodePrinterType"

  const val BARCODE_PRINTER_WIDTH: String = "barcode_printer_width"

  const val BARCODE_LABEL_SIZE: String = "barcode_label_size"

  /**
   * These six keys, through BUKA_MALAM, are PascalCase strings with no separators.
   */
  const val MANUAL_PRICE: String = "ManualPrice"

  const val FLEXIBLE_PRICE: String = "FlexiblePrice"

  const val AUTO_QTY: String = "AutoQty"

  const val AUTO_SATUAN: String = "AutoSatuan"

  const val AUTO_DISC: String = "AutoDisc"

  const val BUKA_MALAM: String = "BukaMalam"

  const val PRINTER_SUPPORT_RAW: String = "PrinterSupportRaw"

  const val PRINTER_SUPPORT_BITMAP: String = "PrinterSupportBitmap"

  const val PRINTER_SUPPORT_AUTOCUT: String = "PrinterSupportAutocut"

  /**
   * Ten upsell keys follow, each a lowercase category word plus "Upsell", ending with
   * OTHER_UPSELL.
   */
  const val PULSA_UPSELL: String = "pulsaUpsell"

  const val POSTPAID_UPSELL: String = "postpaidUpsell"

  const val PLN_UPSELL: String = "plnUpsell"

  const val ETOLL_UPSELL: String = "etollUpsell"

  const val DATA_UPSELL: String = "dataUpsell"

  const val GAME_UPSELL: String = "gameUpsell"

  const val VOUCHER_UPSELL: String = "voucherUpsell"

  const val PGN_UPSELL: String = "pgnUpsell"

  const val EMETERAI_UPSELL: String = "emeteraiUpsell"

  const val OTHER_UPSELL: String = "otherUpsell"

  const val IAK_PHONE: String = "iak_phone"

  const val IAK_API_KEY: String = "iak_api_key"

  const val OCR_API_KEY: String = "ocr_api_key"

  const val OCR_MODEL: String = "ocr_model"

  const val OCR_PROVIDERS: String = "ocr_providers"

  const val OCR_BASE_URL: String = "ocr_base_url"

  const val PPOB_EXPANDED: String = "ppob_expanded"

  const val CUSTOMER_INFO_EXPANDED: String = "customer_info_expanded"

  const val STORE_NAME: String = "store_name"

  const val STORE_ADDRESS: String = "store_address"

  const val STORE_PHONE: String = "store_phone"

  const val STORE_NPWP: String = "store_npwp"

  const val RECEIPT_FORMAT: String = "receipt_format"

  /**
   * The MEDIUM_ and WARTEL_ groups use the same four suffixes in the same order, so each key in
   * one set has a twin in the other, e.g. MEDIUM_IPP and WARTEL_IPP.
   */
  const val MEDIUM_CPL: String = "medium_cpl"

  /**
   * The name has no underscore inside LENNAMA but the value does ("medium_len_nama"), and
   * WARTEL_LENNAMA matches this.
   */
  const val MEDIUM_LENNAMA: String = "medium_len_nama"

  const val MEDIUM_IPP: String = "medium_ipp"

  const val MEDIUM_LF: String = "medium_lf"

  const val WARTEL_CPL: String = "wartel_cpl"

  const val WARTEL_LENNAMA: String = "wartel_len_nama"

  const val WARTEL_IPP: String = "wartel_ipp"

  const val WARTEL_LF: String = "wartel_lf"

  const val PROMO_TEXT: String = "promo_text"

  const val PPN_FLAG: String = "ppn_flag"

  const val OPERATION_MODE: String = "operation_mode"

  const val LOCAL_SERVER_IP: String = "local_server_ip"

  const val CLOUD_SERVER_URL: String = "cloud_server_url"

  const val DEVICE_ID: String = "device_id"

  const val HARDWARE_ID: String = "hardware_id"

  const val SUPPORT_CASH_DRAWER: String = "support_cash_drawer"

  const val CASH_DRAWER_OPEN_WITHOUT_PRINT: String = "cash_drawer_open_without_print"

  const val SUPPORT_POLE_DISPLAY: String = "support_pole_display"

  const val POLE_DISPLAY_COM_PORT: String = "pole_display_com_port"

  const val POINT_KONVERSI: String = "point_konversi"

  const val ENABLE_DEBUG_LOG: String = "enable_debug_log"

  const val STYLE_VARIANT: String = "style_variant"

  /**
   * The value does not repeat the constant's wording, so it must be copied exactly.
   */
  const val HIDE_VERSI_APPS: String = "hide_versi_aplikasi_lainnya"

  /**
   * The four dashboard keys, like PPOB_EXPANDED and CUSTOMER_INFO_EXPANDED, end in "_expanded".
   */
  const val DASHBOARD_TRANSAKSI_EXPANDED: String = "dashboard_transaksi_expanded"

  const val DASHBOARD_STOK_EXPANDED: String = "dashboard_stok_expanded"

  const val DASHBOARD_UNIT_EXPANDED: String = "dashboard_unit_expanded"

  const val DASHBOARD_BATCH_EXPANDED: String = "dashboard_batch_expanded"

  const val SUPPRESS_SMALL_WARNING: String = "suppress_small_warning"
}
