/*
 * Builds one scrollable settings form in Compose, covering server, terminal, printer, cashier,
 * device, account, IAK PPOB, OCR and reset options. ContentWithBack copies the stored values from
 * SessionManager and AppSettingService into local MutableState holders once. Small private
 * composables edit those holders in place, and the buttons hand the holders to helper calls in the
 * same package. All feedback goes through one SnackbarHostState. Its color comes from a shared
 * toastLevel state that showToast sets before each message. The reset path opens ResetAuthDialog
 * only while the showAuthDialog state is true.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.UserEntity
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatDecimal
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.models.ReceiptFormat
import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URI

/**
 * Pengaturan aplikasi: server, terminal, printer, kasir, perangkat, akun, IAK PPOB dan OCR.
 * Semua nilai disimpan lewat SessionManager/AppSettingService oleh helper di paket ini.
 */
class SettingScreen : Screen {
    /**
     * Resolved once, when this screen object is constructed. Every composition of the form then
     * reads from the same SessionManager instance.
     */
    val sessionManager: SessionManager = SessionManager.getInstance()

    /**
     * Voyager entry point. currentOrThrow throws if no navigator is present in the composition, so
     * this path needs a Voyager host; the back action pops the navigator stack.
     */
    @Composable
    override fun Content() {
        val navigator = LocalNavigator.currentOrThrow
        ContentWithBack(onBack = { navigator.pop() })
    }

    /**
     * Takes the back action as a parameter, so the same form can run with any back handler. All
     * form state is created here with remember and lives as long as this composable stays in the
     * composition.
     */
    @Composable
    fun ContentWithBack(onBack: () -> Unit) {
        val scope = rememberCoroutineScope()
        val snackbarHostState = remember { SnackbarHostState() }
        // Shared by every toast. showToast writes the level before showing a message, and the
        // SnackbarHost at the bottom reads it to style that message.
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
        val switcher = LocalRepositorySwitcher.current
        // Remembered so one AppSettingService instance serves every recomposition. The kitchen
        // printer, receipt layout, promo and PPN values below are read from it only on the first
        // composition.
        val appSet = remember { AppSettingService() }
        // Each holder below reads its starting value from sm or appSet only on the first
        // composition. Later changes to the stored settings do not appear until this composable
        // leaves and re-enters the composition.
        val sm = sessionManager

        // Server
        val operationMode = remember { mutableStateOf(sm.operationMode) }
        val localServerIp = remember { mutableStateOf(sm.localServerIp) }
        val cloudServerUrl = remember { mutableStateOf(sm.cloudServerUrl) }
        val deviceId = remember { mutableStateOf(sm.deviceId) }
        // Terminal
        val terminalId = remember { mutableStateOf(sm.terminalId) }
        // Null means no error. When non-null, SettingField draws the Terminal ID field in error
        // style with this text under it; the holder is passed to the save call at the bottom.
        val terminalIdError = remember { mutableStateOf<String?>(null) }
        val lokasi = remember { mutableStateOf(sm.lokasi) }
        val themeOption = remember { mutableStateOf(sm.themeOption) }
        // Has no field on this form, but it is still passed to the save call, so its loaded value
        // travels with the other settings.
        val styleVariant = remember { mutableStateOf(sm.styleVariant) }
        // Printer
        val availablePrinters = remember { mutableStateOf<List<String>>(emptyList()) }
        val printerName = remember { mutableStateOf(sm.printerName) }
        val printerWidth = remember { mutableStateOf(sm.printerWidth) }
        val printerAutocut = remember { mutableStateOf(sm.printerSupportAutocut) }
        // Holds the enum constant's name as text so it fits the String-based SettingDropdown.
        val printerFormat = remember { mutableStateOf(sm.printerFormat.name) }
        val barcodePrinterName = remember { mutableStateOf(sm.barcodePrinterName) }
        val barcodePrinterWidth = remember { mutableStateOf(sm.barcodePrinterWidth) }
        val kitchenPrinterName = remember { mutableStateOf(appSet.getKitchenPrinterName()) }
        // The numeric layout values are kept as text because SettingField edits strings;
        // converting them back to numbers is left to the save call.
        val mediumCpl = remember { mutableStateOf(appSet.getMediumCpl().toString()) }
        val mediumLenNama = remember { mutableStateOf(appSet.getMediumLenNama().toString()) }
        val mediumIpp = remember { mutableStateOf(appSet.getMediumIpp().toString()) }
        val mediumLf = remember { mutableStateOf(appSet.getMediumLf().toString()) }
        val wartelCpl = remember { mutableStateOf(appSet.getWartelCpl().toString()) }
        val wartelLenNama = remember { mutableStateOf(appSet.getWartelLenNama().toString()) }
        val wartelIpp = remember { mutableStateOf(appSet.getWartelIpp().toString()) }
        val wartelLf = remember { mutableStateOf(appSet.getWartelLf().toString()) }
        val promoText = remember { mutableStateOf(appSet.getPromoText()) }
        // The PPN flag is stored as the text "true" or "false". A missing key counts as "false".
        val usePpn = remember { mutableStateOf(appSet.getItem("ppn_flag") ?: "false") }
        // Kasir
        val manualPrice = remember { mutableStateOf(sm.manualPrice) }
        val flexiblePrice = remember { mutableStateOf(sm.flexiblePrice) }
        val autoQty = remember { mutableStateOf(sm.autoQty) }
        val autoSatuan = remember { mutableStateOf(sm.autoSatuan) }
        val autoDisc = remember { mutableStateOf(sm.autoDisc) }
        val bukaMalam = remember { mutableStateOf(sm.bukaMalam) }
        // Shown with two decimals, so a stored 0.0 starts as formatDecimal's two-decimal text
        // rather than a bare "0".
        val pointKonversi = remember { mutableStateOf(formatDecimal(sm.pointKonversi, 2)) }
        // Perangkat
        val supportCashDrawer = remember { mutableStateOf(sm.supportCashDrawer) }
        val cashDrawerOpenWithoutPrint = remember { mutableStateOf(sm.cashDrawerOpenWithoutPrint) }
        val supportPoleDisplay = remember { mutableStateOf(sm.supportPoleDisplay) }
        val poleDisplayComPort = remember { mutableStateOf(sm.poleDisplayComPort) }
        // Akun
        val email = remember { mutableStateOf(sm.muEmail ?: "") }
        // While true, the upload button is disabled and a spinner shows. The flag is passed into
        // uploadCloudMigration.
        val isUploading = remember { mutableStateOf(false) }
        // IAK PPOB
        val iakPhone = remember { mutableStateOf(sm.iakPhone ?: "") }
        val iakApiKey = remember { mutableStateOf(sm.iakApiKey ?: "") }
        val pulsaUpsell = remember { mutableStateOf(sm.pulsaUpsell) }
        val postpaidUpsell = remember { mutableStateOf(sm.postpaidUpsell) }
        val plnUpsell = remember { mutableStateOf(sm.plnUpsell) }
        val etollUpsell = remember { mutableStateOf(sm.etollUpsell) }
        val dataUpsell = remember { mutableStateOf(sm.dataUpsell) }
        val gameUpsell = remember { mutableStateOf(sm.gameUpsell) }
        val voucherUpsell = remember { mutableStateOf(sm.voucherUpsell) }
        val pgnUpsell = remember { mutableStateOf(sm.pgnUpsell) }
        val emeteraiUpsell = remember { mutableStateOf(sm.emeteraiUpsell) }
        val otherUpsell = remember { mutableStateOf(sm.otherUpsell) }
        // One flag guards both IAK buttons, so save and delete cannot be pressed while either is
        // marked as running.
        val isIakSaving = remember { mutableStateOf(false) }
        val iakStatusMsg = remember { mutableStateOf("") }
        // OCR
        val ocrApiKey = remember { mutableStateOf(sm.ocrApiKey ?: "") }
        val ocrModel = remember { mutableStateOf(sm.ocrModel) }
        val ocrProviders = remember { mutableStateOf(sm.ocrProviders) }
        val ocrBaseUrl = remember { mutableStateOf(sm.ocrBaseUrl) }
        // Status text from the OCR save. The line under the OCR buttons is drawn only when this is
        // not blank.
        val ocrServerMsg = remember { mutableStateOf("") }
        val isOcrServerSaving = remember { mutableStateOf(false) }
        // Reset (butuh otorisasi user dengan hak "Setting")
        val authUsers = remember { mutableStateOf<List<UserEntity>>(emptyList()) }
        val selectedAuthUser = remember { mutableStateOf<UserEntity?>(null) }
        val authPasswordInput = remember { mutableStateOf("") }
        val authErrorMessage = remember { mutableStateOf<String?>(null) }
        val showAuthDialog = remember { mutableStateOf(false) }
        // Drives both the bottom spinner and the disabled state of the main save button.
        val isSaving = remember { mutableStateOf(false) }

        // The Unit key makes this run once per entry into the composition, not on each
        // recomposition. The printer lookup runs on the IO dispatcher, and any exception becomes a
        // warning toast instead of ending the composition.
        LaunchedEffect(Unit) {
            try {
                withContext(Dispatchers.IO) { loadAvailablePrinters(getPrinterManager(), availablePrinters) }
            } catch (e: Exception) {
                showToast(scope, toastLevel, snackbarHostState, "Gagal memuat printer: ${e.message}", ToastLevel.Warning)
            }
        }

        // Recomputed on every recomposition. "None" is always first, entries starting with
        // "Error:" are dropped, and distinct removes repeats. Example: ["Error: x", "EPSON",
        // "EPSON"] gives ["None", "EPSON"].
        val printerOptions = (listOf("None") + availablePrinters.value.filterNot { it.startsWith("Error:") }).distinct()

        Box(Modifier.fillMaxSize()) {
            Column(Modifier.fillMaxSize()) {
                CommonTopAppBar(
                    title = "Pengaturan",
                    subtitle = "Server, terminal, printer dan integrasi",
                    onBack = onBack
                )
                // weight(1f) gives the scrolling area all height left after the top bar and the
                // bottom save row, so the save button stays visible while the form scrolls.
                Column(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Caps each card at 900 dp. On wide screens the parent's CenterHorizontally
                    // keeps the cards centered.
                    val cardModifier = Modifier.widthIn(max = 900.dp).fillMaxWidth()

                    SettingSection("Server & Sinkronisasi", cardModifier) {
                        // Only LOCAL_LAN shows the IP field and only CLOUD_VPS shows the URL
                        // field; STAND_ALONE shows neither. Hidden fields keep their values in
                        // state and are still passed to the save call.
                        SettingDropdown("Mode Operasi", operationMode, listOf("STAND_ALONE", "LOCAL_LAN", "CLOUD_VPS"))
                        if (operationMode.value == "LOCAL_LAN") {
                            SettingField("IP Server Lokal", localServerIp, placeholder = "192.168.1.10")
                        }
                        if (operationMode.value == "CLOUD_VPS") {
                            SettingField("URL Server Cloud", cloudServerUrl)
                        }
                        SettingField("Device ID", deviceId)
                        // The test receives the mode and the LAN IP holders but not
                        // cloudServerUrl. It runs in the UI scope, so any blocking work is up to
                        // testKoneksi.
                        OutlinedButton(onClick = {
                            scope.launch { testKoneksi(operationMode, localServerIp, scope, toastLevel, snackbarHostState) }
                        }) { Text("Test Koneksi") }
                    }

                    SettingSection("Terminal", cardModifier) {
                        SettingField("Terminal ID", terminalId, error = terminalIdError.value)
                        SettingField("Lokasi", lokasi)
                        SettingDropdown("Tema", themeOption, listOf("default", "dark"))
                    }

                    SettingSection("Printer", cardModifier) {
                        SettingDropdown("Printer Struk", printerName, printerOptions)
                        SettingDropdown("Lebar Kertas (mm)", printerWidth, listOf("58", "80"))
                        SettingSwitch("Printer mendukung autocut", printerAutocut)
                        // Options come from ReceiptFormat.entries, so a new enum constant appears
                        // here with no change to this code.
                        SettingDropdown("Format Struk", printerFormat, ReceiptFormat.entries.map { it.name })
                        SettingDropdown("Printer Barcode", barcodePrinterName, printerOptions)
                        SettingDropdown("Lebar Label Barcode (mm)", barcodePrinterWidth, listOf("58", "80"))
                        // drop(1) removes the leading "None" and puts "" in its place, which the
                        // dropdown shows as "(tidak ada)". Example: ["None", "EPSON"] becomes ["",
                        // "EPSON"].
                        SettingDropdown("Printer Dapur", kitchenPrinterName, listOf("") + printerOptions.drop(1))
                        Text("Layout struk medium", style = MaterialTheme.typography.labelLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // number = true only selects a numeric keyboard. Any text can still be
                            // typed or pasted, so the stored string may not parse as a number.
                            SettingField("CPL", mediumCpl, Modifier.weight(1f), number = true)
                            SettingField("Panjang Nama", mediumLenNama, Modifier.weight(1f), number = true)
                            SettingField("Item/Hal", mediumIpp, Modifier.weight(1f), number = true)
                            SettingField("Line Feed", mediumLf, Modifier.weight(1f), number = true)
                        }
                        Text("Layout struk wartel", style = MaterialTheme.typography.labelLarge)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            SettingField("CPL", wartelCpl, Modifier.weight(1f), number = true)
                            SettingField("Panjang Nama", wartelLenNama, Modifier.weight(1f), number = true)
                            SettingField("Item/Hal", wartelIpp, Modifier.weight(1f), number = true)
                            SettingField("Line Feed", wartelLf, Modifier.weight(1f), number = true)
                        }
                        SettingField("Teks Promo di Struk", promoText)
                        // Keyed on usePpn.value, so a new Boolean holder is made whenever the text
                        // flag changes. Toggling on sets ppnOn to true, the callback writes "true"
                        // to usePpn, and the next composition re-creates ppnOn from that text.
                        val ppnOn = remember(usePpn.value) { mutableStateOf(usePpn.value == "true") }
                        SettingSwitch("Tampilkan PPN di struk", ppnOn) { usePpn.value = it.toString() }
                    }

                    SettingSection("Kasir", cardModifier) {
                        SettingSwitch("Harga manual", manualPrice)
                        SettingSwitch("Harga fleksibel", flexiblePrice)
                        SettingSwitch("Qty otomatis", autoQty)
                        SettingSwitch("Satuan otomatis", autoSatuan)
                        SettingSwitch("Diskon otomatis", autoDisc)
                        SettingSwitch("Buka malam (lewat tengah malam)", bukaMalam)
                        SettingField("Konversi Poin (Rp per poin)", pointKonversi, number = true)
                    }

                    SettingSection("Perangkat", cardModifier) {
                        SettingSwitch("Gunakan laci kas", supportCashDrawer)
                        // The sub-option is hidden while the drawer is off, but its value is kept
                        // and saved as it stands.
                        if (supportCashDrawer.value) {
                            SettingSwitch("Buka laci tanpa cetak struk", cashDrawerOpenWithoutPrint)
                        }
                        SettingSwitch("Gunakan pole display", supportPoleDisplay)
                        if (supportPoleDisplay.value) {
                            SettingField("Port COM pole display", poleDisplayComPort, placeholder = "/dev/ttyUSB0")
                        }
                    }

                    // Only the email holder is edited here. It is saved with the other fields
                    // through the bottom button.
                    SettingSection("Akun", cardModifier) {
                        SettingField("Email Akun", email)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            OutlinedButton(
                                enabled = !isUploading.value,
                                onClick = {
                                    scope.launch(Dispatchers.IO) {
                                        uploadCloudMigration(this@SettingScreen, isUploading, scope, toastLevel, snackbarHostState)
                                    }
                                }
                            ) { Text("Upload Database ke Cloud") }
                            // The spinner sits next to the button and shows only while the upload
                            // flag is true.
                            if (isUploading.value) CircularProgressIndicator(Modifier.padding(4.dp))
                        }
                    }

                    SettingSection("IAK PPOB", cardModifier) {
                        SettingField("No. HP IAK", iakPhone, number = true)
                        SettingField("API Key IAK", iakApiKey, password = true)
                        Text("Margin upsell (Rp)", style = MaterialTheme.typography.labelLarge)
                        // Each label is paired with its holder, so the rows below can be built in
                        // a loop. chunked(2) turns these ten entries into five rows of two fields.
                        val upsells = listOf(
                            "Pulsa" to pulsaUpsell, "Pascabayar" to postpaidUpsell, "PLN" to plnUpsell,
                            "E-Toll" to etollUpsell, "Paket Data" to dataUpsell, "Game" to gameUpsell,
                            "Voucher" to voucherUpsell, "PGN" to pgnUpsell, "E-Meterai" to emeteraiUpsell,
                            "Lainnya" to otherUpsell
                        )
                        upsells.chunked(2).forEach { pair ->
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                pair.forEach { (label, state) -> SettingField(label, state, Modifier.weight(1f), number = true) }
                                // With an odd number of entries, the last row gets an empty Box of
                                // equal weight, so its single field keeps half width instead of
                                // stretching.
                                if (pair.size == 1) Box(Modifier.weight(1f))
                            }
                        }
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Called straight from the click handler, not in a coroutine. It
                            // receives the OCR holders as well as the IAK phone, key and upsell
                            // holders.
                            Button(enabled = !isIakSaving.value, onClick = {
                                handleSaveIAK(
                                    isIakSaving, iakPhone, iakApiKey, ocrApiKey, ocrModel, ocrProviders, ocrBaseUrl,
                                    pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell,
                                    voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell, iakStatusMsg
                                )
                            }) { Text("Simpan IAK") }
                            OutlinedButton(enabled = !isIakSaving.value, onClick = {
                                scope.launch {
                                    // The upsell fields are cleared only after deleteIak returns,
                                    // because both run in order inside the same coroutine.
                                    deleteIak(this@SettingScreen, isIakSaving, iakPhone, iakApiKey, iakStatusMsg)
                                    // Tampilkan lagi nilai upsell yang tersimpan (kosong) di form
                                    listOf(pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell,
                                        voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell).forEach { it.value = "" }
                                }
                            }) { Text("Hapus IAK") }
                        }
                        if (iakStatusMsg.value.isNotBlank()) Text(iakStatusMsg.value, style = MaterialTheme.typography.bodySmall)
                    }

                    SettingSection("OCR Nota Pembelian", cardModifier) {
                        SettingField("API Key", ocrApiKey, password = true)
                        SettingField("Model", ocrModel)
                        SettingField("Provider", ocrProviders)
                        SettingField("Base URL", ocrBaseUrl)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                            // The flag is set on the UI thread before the IO coroutine starts. The
                            // button is therefore disabled at once, and a quick second click
                            // cannot start another save. saveOcrSettings receives the flag, so
                            // clearing it is left to that call.
                            Button(enabled = !isOcrServerSaving.value, onClick = {
                                isOcrServerSaving.value = true
                                scope.launch(Dispatchers.IO) {
                                    saveOcrSettings(
                                        this@SettingScreen, ocrApiKey, ocrModel, ocrProviders, ocrBaseUrl, ocrServerMsg,
                                        scope, toastLevel, snackbarHostState, isOcrServerSaving
                                    )
                                }
                            }) { Text("Simpan OCR ke Server") }
                            if (isOcrServerSaving.value) CircularProgressIndicator(Modifier.padding(4.dp))
                        }
                        if (ocrServerMsg.value.isNotBlank()) Text(ocrServerMsg.value, style = MaterialTheme.typography.bodySmall)
                    }

                    SettingSection("Reset", cardModifier) {
                        Text(
                            "Menghapus semua pengaturan dan data login lokal. Butuh password user dengan hak akses Setting.",
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The error color marks the action as destructive. Clicking does not reset
                        // anything by itself; it only loads users for the authorization dialog.
                        OutlinedButton(
                            colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                            onClick = {
                                scope.launch {
                                    // loadAuthUsers gets both repositories and every dialog
                                    // holder, including showAuthDialog, so whether the dialog
                                    // opens depends on that call. Any exception it throws becomes
                                    // a Danger toast and leaves the dialog closed.
                                    try {
                                        loadAuthUsers(
                                            switcher.userRepository, switcher.hakAksesRepository, authUsers,
                                            selectedAuthUser, authPasswordInput, authErrorMessage, showAuthDialog
                                        )
                                    } catch (e: Exception) {
                                        showToast(scope, toastLevel, snackbarHostState, "Gagal memuat user: ${e.message}", ToastLevel.Danger)
                                    }
                                }
                            }
                        ) { Text("Reset Pengaturan") }
                    }
                }

                // Placed outside the scrolling Column, so the save row is always on screen at the
                // bottom.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    if (isSaving.value) CircularProgressIndicator(Modifier.padding(end = 12.dp))
                    // Every editable holder, plus isSaving, the error holder for Terminal ID and
                    // the toast plumbing, is passed in one call. The button stays disabled while
                    // isSaving is true.
                    Button(enabled = !isSaving.value, onClick = {
                        scope.launch {
                            contentWithBackHandleSave(
                                isSaving, operationMode, localServerIp, scope, toastLevel, snackbarHostState,
                                terminalId, terminalIdError, lokasi, themeOption, styleVariant,
                                barcodePrinterName, printerName, printerWidth, printerAutocut, barcodePrinterWidth,
                                manualPrice, flexiblePrice, autoQty, autoSatuan, autoDisc, bukaMalam, pointKonversi,
                                printerFormat, mediumCpl, mediumLenNama, mediumIpp, mediumLf,
                                wartelCpl, wartelLenNama, wartelIpp, wartelLf, promoText, kitchenPrinterName, usePpn,
                                supportCashDrawer, cashDrawerOpenWithoutPrint, supportPoleDisplay, poleDisplayComPort,
                                email, cloudServerUrl, deviceId,
                                pulsaUpsell, postpaidUpsell, plnUpsell, etollUpsell, dataUpsell, gameUpsell,
                                voucherUpsell, pgnUpsell, emeteraiUpsell, otherUpsell,
                            )
                        }
                    }) { Text("Simpan Pengaturan") }
                }
            }

            // Drawn as a child of the outer Box after the form, and only while the flag is true.
            // Dismissing through the back action, an outside tap or "Batal" only clears the flag.
            if (showAuthDialog.value) {
                ResetAuthDialog(authUsers, selectedAuthUser, authPasswordInput, authErrorMessage,
                    onDismiss = { setShowAuthDialog(showAuthDialog, false) },
                    onConfirm = {
                        scope.launch {
                            // The suspend lambda is built with the repository, the authorization
                            // holders, a subset of the form holders and the dialog flag, then
                            // invoked with this coroutine's scope as its receiver.
                            ResetSettingsSuspendLambda(
                                switcher.userRepository, this@SettingScreen, authErrorMessage, selectedAuthUser,
                                authPasswordInput, terminalId, lokasi, themeOption, printerName, barcodePrinterName,
                                printerWidth, printerAutocut, barcodePrinterWidth, manualPrice, autoQty, autoDisc,
                                bukaMalam, pointKonversi, email, iakPhone, iakApiKey, pulsaUpsell, postpaidUpsell,
                                plnUpsell, etollUpsell, dataUpsell, gameUpsell, voucherUpsell, pgnUpsell,
                                emeteraiUpsell, otherUpsell, scope, toastLevel, snackbarHostState, showAuthDialog
                            ).invoke(this)
                        }
                    }
                )
            }

            // Declared last in the Box, so it draws above the form and the dialog layer. Its style
            // comes from toastLevel at the moment each message shows.
            SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
                CustomToastSnackbar(data = data, level = toastLevel.value)
            }
        }
    }

    /**
     * Forwards to the companion showToast, so the same toast logic can be reached through the
     * screen instance.
     */
    internal fun contentWithBackShowToast(
        scope: CoroutineScope,
        toastLevel: MutableState<ToastLevel>,
        snackbarHostState: SnackbarHostState,
        message: String,
        level: ToastLevel
    ) = showToast(scope, toastLevel, snackbarHostState, message, level)

    /** True when the server at [url] answers over HTTP (any status below 500). */
    suspend fun isConnected(url: String): Boolean = withContext(Dispatchers.IO) {
        try {
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.connectTimeout = 4000
            conn.readTimeout = 4000
            conn.requestMethod = "GET"
            try {
                conn.responseCode in 1..499
            } finally {
                conn.disconnect()
            }
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Plain number text from an Indonesian-formatted one ("1.500" -> "1500", "2,5" -> "2.5");
     * text without digits gives "".
     */
    fun String.unformatNumber(): String {
        if (none { it.isDigit() }) return ""
        // stripTrailingZeros plus toPlainString avoids both a trailing ".0" and scientific
        // notation. Example: 1500.0 becomes BigDecimal 1500.0, then 1.5E+3, then the text "1500".
        return BigDecimal.valueOf(toDoubleLocale()).stripTrailingZeros().toPlainString()
    }

    companion object {
        /**
         * Launches in the given scope. The level is written before the message, so the host styles
         * the new toast correctly. Dismissing the current snackbar first makes the new message
         * replace it instead of waiting in showSnackbar's queue.
         */
        fun showToast(
            scope: CoroutineScope,
            toastLevel: MutableState<ToastLevel>,
            snackbarHostState: SnackbarHostState,
            message: String,
            level: ToastLevel
        ) {
            scope.launch {
                toastLevel.value = level
                snackbarHostState.currentSnackbarData?.dismiss()
                snackbarHostState.showSnackbar(message)
            }
        }

        /**
         * Plain get and set wrappers over MutableState.value that keep no state of their own;
         * writes through them trigger recomposition like any direct write.
         */
        fun getOperationMode(state: MutableState<String>): String = state.value
        fun getLocalServerIp(state: MutableState<String>): String = state.value
        fun setIsUploading(state: MutableState<Boolean>, value: Boolean) { state.value = value }
        fun setAvailablePrinters(state: MutableState<List<String>>, value: List<String>) { state.value = value }
        fun setAuthUsers(state: MutableState<List<UserEntity>>, value: List<UserEntity>) { state.value = value }
        fun getAuthUsers(state: MutableState<List<UserEntity>>): List<UserEntity> = state.value
        fun setSelectedAuthUser(state: MutableState<UserEntity?>, value: UserEntity?) { state.value = value }
        fun setAuthPasswordInput(state: MutableState<String>, value: String) { state.value = value }
        fun setAuthErrorMessage(state: MutableState<String?>, value: String?) { state.value = value }
        fun setShowAuthDialog(state: MutableState<Boolean>, value: Boolean) { state.value = value }
    }
}

/**
 * Wraps a section in a Card with a bold title. The content is laid out in a Column with 8 dp
 * spacing and 16 dp padding.
 */
@Composable
private fun SettingSection(title: String, modifier: Modifier, content: @Composable () -> Unit) {
    Card(modifier) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            content()
        }
    }
}

/**
 * Edits the holder in place on every keystroke. A non-null error turns on error styling and shows
 * the text below the field. When password is true it takes precedence over number for the keyboard
 * type, and the text is masked. A caller-supplied modifier replaces the default fillMaxWidth,
 * which lets row fields share width through weight.
 */
@Composable
private fun SettingField(
    label: String,
    state: MutableState<String>,
    modifier: Modifier = Modifier.fillMaxWidth(),
    number: Boolean = false,
    password: Boolean = false,
    placeholder: String? = null,
    error: String? = null
) {
    OutlinedTextField(
        value = state.value,
        onValueChange = { state.value = it },
        label = { Text(label) },
        placeholder = placeholder?.let { { Text(it) } },
        singleLine = true,
        isError = error != null,
        supportingText = error?.let { { Text(it) } },
        visualTransformation = if (password) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
        keyboardOptions = KeyboardOptions(
            keyboardType = when {
                password -> KeyboardType.Password
                number -> KeyboardType.Number
                else -> KeyboardType.Text
            }
        ),
        modifier = modifier
    )
}

@Composable
private fun SettingSwitch(label: String, state: MutableState<Boolean>, onChange: ((Boolean) -> Unit)? = null) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f))
        Switch(checked = state.value, onCheckedChange = { state.value = it; onChange?.invoke(it) })
    }
}

/**
 * A read-only field that opens a menu. onValueChange ignores typing, so the value changes only
 * through a menu item. The expanded flag is local to each dropdown, so opening one does not open
 * another.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SettingDropdown(label: String, state: MutableState<String>, options: List<String>) {
    var expanded by remember { mutableStateOf(false) }
    ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
        OutlinedTextField(
            value = state.value,
            onValueChange = {},
            readOnly = true,
            label = { Text(label) },
            trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
        )
        // Example: with the value "OldPrinter" and options ["None", "EPSON"], the menu lists
        // "OldPrinter", "None" and "EPSON". An empty option is shown as "(tidak ada)" but stored
        // as "".
        ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // The current value stays selectable even when it is not in the list (e.g. a printer
            // that is offline now).
            (if (state.value in options) options else listOf(state.value) + options).forEach { option ->
                DropdownMenuItem(
                    text = { Text(option.ifEmpty { "(tidak ada)" }) },
                    onClick = { state.value = option; expanded = false }
                )
            }
        }
    }
}

/**
 * Only collects input; it does no validation. The selected user, password and error text live in
 * the caller's holders, so they keep their values after the dialog closes until the caller changes
 * them. The confirm button always calls onConfirm, even with no user selected or an empty
 * password.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ResetAuthDialog(
    authUsers: MutableState<List<UserEntity>>,
    selectedAuthUser: MutableState<UserEntity?>,
    authPasswordInput: MutableState<String>,
    authErrorMessage: MutableState<String?>,
    onDismiss: () -> Unit,
    onConfirm: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Otorisasi Reset Pengaturan") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Local to the dialog content, so the user menu starts closed each time the dialog
                // is opened.
                var expanded by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(expanded = expanded, onExpandedChange = { expanded = it }) {
                    OutlinedTextField(
                        value = selectedAuthUser.value?.userName ?: "",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("User") },
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded) },
                        modifier = Modifier.fillMaxWidth().menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable)
                    )
                    ExposedDropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                        authUsers.value.forEach { user ->
                            DropdownMenuItem(
                                text = { Text(user.userName) },
                                onClick = { selectedAuthUser.value = user; expanded = false }
                            )
                        }
                    }
                }
                OutlinedTextField(
                    value = authPasswordInput.value,
                    onValueChange = { authPasswordInput.value = it },
                    label = { Text("Password") },
                    singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    modifier = Modifier.fillMaxWidth()
                )
                // Drawn only when the caller has set a message, in the theme's error color.
                authErrorMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = { TextButton(onClick = onConfirm) { Text("Reset") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Batal") } }
    )
}
