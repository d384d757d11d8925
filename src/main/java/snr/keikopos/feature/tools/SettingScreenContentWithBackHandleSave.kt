/*
 * Validates the settings form held in Compose state and saves it into sessionManager and
 * AppSettingService, reporting each outcome through contentWithBackShowToast. Checks run first,
 * and any failed check returns before anything is stored. In LOCAL_LAN mode the local server IP
 * must be non-blank and the server must answer, and a changed terminal ID must not belong to
 * another bound device. Only then are the fields written and RepositoryHelper.resetSwitcher
 * called. isSaving stays true for the whole call and is cleared on every exit.
 */
package snr.keikopos.feature.tools

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.global.ToastLevel
import snr.keikopos.models.ReceiptFormat

internal suspend fun SettingScreen.contentWithBackHandleSave(
	isSaving: MutableState<Boolean>,
	operationMode: MutableState<String>,
	localServerIp: MutableState<String>,
	scope: CoroutineScope,
	toastLevel: MutableState<ToastLevel>,
	snackbarHostState: SnackbarHostState,
	terminalId: MutableState<String>,
	terminalIdError: MutableState<String?>,
	lokasi: MutableState<String>,
	themeOption: MutableState<String>,
	styleVariant: MutableState<String>,
	barcodePrinterName: MutableState<String>,
	printerName: MutableState<String>,
	printerWidth: MutableState<String>,
	printerAutocut: MutableState<Boolean>,
	barcodePrinterWidth: MutableState<String>,
	manualPrice: MutableState<Boolean>,
	flexiblePrice: MutableState<Boolean>,
	autoQty: MutableState<Boolean>,
	autoSatuan: MutableState<Boolean>,
	autoDisc: MutableState<Boolean>,
	bukaMalam: MutableState<Boolean>,
	pointKonversi: MutableState<String>,
	printerFormat: MutableState<String>,
	mediumCpl: MutableState<String>,
	mediumLenNama: MutableState<String>,
	mediumIpp: MutableState<String>,
	mediumLf: MutableState<String>,
	wartelCpl: MutableState<String>,
	wartelLenNama: MutableState<String>,
	wartelIpp: MutableState<String>,
	wartelLf: MutableState<String>,
	promoText: MutableState<String>,
	kitchenPrinterName: MutableState<String>,
	usePpn: MutableState<String>,
	supportCashDrawer: MutableState<Boolean>,
	cashDrawerOpenWithoutPrint: MutableState<Boolean>,
	supportPoleDisplay: MutableState<Boolean>,
	poleDisplayComPort: MutableState<String>,
	email: MutableState<String>,
	cloudServerUrl: MutableState<String>,
	deviceId: MutableState<String>,
	pulsaUpsell: MutableState<String>,
	postpaidUpsell: MutableState<String>,
	plnUpsell: MutableState<String>,
	etollUpsell: MutableState<String>,
	dataUpsell: MutableState<String>,
	gameUpsell: MutableState<String>,
	voucherUpsell: MutableState<String>,
	pgnUpsell: MutableState<String>,
	emeteraiUpsell: MutableState<String>,
	otherUpsell: MutableState<String>,
) {
	// Set before the first suspension point; the finally block clears it again on success, on
	// every early return and on any exception.
	isSaving.value = true
	try {
		val currentMode = operationMode.value
		// The string comparison is exact and case-sensitive; every other mode skips straight to
		// the terminal ID check.
		if (currentMode == "LOCAL_LAN") {
			val ip = localServerIp.value
			if (ip.isNotBlank()) {
				// The IP is inserted without trimming, with port 8080 fixed, so spaces around a
				// typed IP end up inside the URL.
				val baseUrl = "http://$ip:8080"
				contentWithBackShowToast(
					scope,
					toastLevel,
					snackbarHostState,
					"Mengecek koneksi ke $baseUrl...",
					ToastLevel.Info,
				)
				// The local server must answer within 5 seconds before settings are saved
				val isConnectedResult =
					withTimeoutOrNull(5000L) {
						isConnected(baseUrl)
					} ?: false
				// On timeout withTimeoutOrNull returns null, and the elvis turns that into false,
				// so a slow server is treated the same as an unreachable one.
				if (!isConnectedResult) {
					contentWithBackShowToast(
						scope,
						toastLevel,
						snackbarHostState,
						"Gagal terhubung ke $baseUrl. Pengaturan tidak disimpan.",
						ToastLevel.Danger,
					)
					// Returning inside try still runs finally, so the saving flag is cleared even
					// though nothing was stored.
					return
				}
			} else {
				contentWithBackShowToast(
					scope,
					toastLevel,
					snackbarHostState,
					"IP Server Lokal tidak boleh kosong untuk mode LOCAL_LAN",
					ToastLevel.Danger,
				)
				return
			}
		}

		// Both sides are trimmed, so "T01 " against a stored "T01" counts as unchanged and skips
		// the repository lookup.
		val newTerminalId = terminalId.value.trim()
		val oldTerminalId: String = sessionManager.terminalId.trim()
		if (newTerminalId != oldTerminalId) {
			val repo = RepositoryHelper.getBoundedDeviceRepository()
			val existingDevice = repo.getByTerminalId(newTerminalId)
			// A match whose deviceId equals the stored session deviceId is this device itself and
			// is allowed. The deviceId typed in this form is only written later, so it is not used
			// here.
			if (existingDevice != null && existingDevice.deviceId != sessionManager.deviceId) {
				// A conflicting device with a blank deviceId is shown with the word "lain" in its
				// place.
				terminalIdError.value =
					"Terminal ID '$newTerminalId' sudah digunakan oleh perangkat '${existingDevice.deviceId.ifBlank { "lain" }}'"
				contentWithBackShowToast(
					scope,
					toastLevel,
					snackbarHostState,
					terminalIdError.value!!,
					ToastLevel.Danger,
				)
				return
			}
		}
		// Clears any conflict message left from an earlier attempt once validation has passed.
		terminalIdError.value = null
		sessionManager.terminalId = newTerminalId
		sessionManager.lokasi = lokasi.value
		sessionManager.themeOption = themeOption.value
		sessionManager.styleVariant = styleVariant.value
		sessionManager.barcodePrinterName = barcodePrinterName.value
		sessionManager.printerName = printerName.value
		sessionManager.printerWidth = printerWidth.value
		sessionManager.printerSupportAutocut = printerAutocut.value
		sessionManager.barcodePrinterWidth = barcodePrinterWidth.value
		sessionManager.manualPrice = manualPrice.value
		sessionManager.flexiblePrice = flexiblePrice.value
		sessionManager.autoQty = autoQty.value
		sessionManager.autoSatuan = autoSatuan.value
		sessionManager.autoDisc = autoDisc.value
		sessionManager.bukaMalam = bukaMalam.value

		val cleanPoint = pointKonversi.value.unformatNumber()
		// Unparsable or empty text stores 0.0 rather than failing the save.
		sessionManager.pointKonversi = cleanPoint.toDoubleOrNull() ?: 0.0

		// valueOf throws for any name that matches no enum constant, including an empty one, and
		// the catch then falls back to ReceiptFormat.POS.
		sessionManager.printerFormat =
			try {
				ReceiptFormat.valueOf(printerFormat.value)
			} catch (_: Exception) {
				ReceiptFormat.POS
			}

		val appSet = AppSettingService()
		// Each layout number falls back to its default when the text is not a valid Int. For
		// example, "" or "abc" in mediumCpl stores 84, and so does a value too large for Int.
		appSet.setMediumCpl(mediumCpl.value.toIntOrNull() ?: 84)
		appSet.setMediumLenNama(mediumLenNama.value.toIntOrNull() ?: 30)
		appSet.setMediumIpp(mediumIpp.value.toIntOrNull() ?: 10)
		appSet.setMediumLf(mediumLf.value.toIntOrNull() ?: 4)
		appSet.setWartelCpl(wartelCpl.value.toIntOrNull() ?: 42)
		appSet.setWartelLenNama(wartelLenNama.value.toIntOrNull() ?: 18)
		appSet.setWartelIpp(wartelIpp.value.toIntOrNull() ?: 15)
		appSet.setWartelLf(wartelLf.value.toIntOrNull() ?: 4)
		appSet.setPromoText(promoText.value)
		appSet.setKitchenPrinterName(kitchenPrinterName.value)
		// The PPN choice is stored as raw text under the key "ppn_flag", with no parsing.
		appSet.setItem("ppn_flag", usePpn.value)

		sessionManager.supportCashDrawer = supportCashDrawer.value
		sessionManager.cashDrawerOpenWithoutPrint =
			cashDrawerOpenWithoutPrint.value
		sessionManager.supportPoleDisplay = supportPoleDisplay.value
		sessionManager.poleDisplayComPort = poleDisplayComPort.value
		sessionManager.muEmail = email.value
		sessionManager.operationMode = operationMode.value
		sessionManager.localServerIp = localServerIp.value
		sessionManager.cloudServerUrl = cloudServerUrl.value
		sessionManager.deviceId = deviceId.value

		// This runs only after operationMode, localServerIp, cloudServerUrl and deviceId have been
		// written. Placed above those writes, it would run while sessionManager still held the old
		// values.
		snr.keikopos.db.RepositoryHelper.resetSwitcher()

		// Upsell amounts are kept as unformatted strings, unlike pointKonversi, which is parsed to
		// a Double.
		sessionManager.pulsaUpsell =
			pulsaUpsell.value.unformatNumber()
		sessionManager.postpaidUpsell =
			postpaidUpsell.value.unformatNumber()
		sessionManager.plnUpsell =
			plnUpsell.value.unformatNumber()
		sessionManager.etollUpsell =
			etollUpsell.value.unformatNumber()
		sessionManager.dataUpsell =
			dataUpsell.value.unformatNumber()
		sessionManager.gameUpsell =
			gameUpsell.value.unformatNumber()
		sessionManager.voucherUpsell =
			voucherUpsell.value.unformatNumber()
		sessionManager.pgnUpsell =
			pgnUpsell.value.unformatNumber()
		sessionManager.emeteraiUpsell =
			emeteraiUpsell.value.unformatNumber()
		sessionManager.otherUpsell =
			otherUpsell.value.unformatNumber()

		contentWithBackShowToast(
			scope,
			toastLevel,
			snackbarHostState,
			"Pengaturan berhasil disimpan.",
			ToastLevel.Success,
		)
	} catch (e: Exception) {
		// Catches any Exception thrown while saving. A null message appears as "null" in the text,
		// and fields already written before the throw stay written.
		contentWithBackShowToast(
			scope,
			toastLevel,
			snackbarHostState,
			"Gagal menyimpan pengaturan: ${e.message}",
			ToastLevel.Danger,
		)
	} finally {
		isSaving.value = false
	}
}
