/*
 * Renders a printer test screen where the user picks a printer, sends a RAW text job or a bitmap
 * job to it, sets two capability switches and saves the result to SessionManager. The selection
 * and both switches start from SessionManager values and live only in rememberSaveable state until
 * handleSave writes all three back. The printer list comes from
 * PrinterManager.listAvailablePrinters callbacks. It is refreshed when the Bluetooth permission
 * state changes, when the resume-after-grant hook fires, or from the dropdown's reload item. Each
 * outcome is reported through showToast, which sets the shared toast level and then launches the
 * snackbar.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import kotlinx.coroutines.launch
import snr.keikopos.data.SessionManager
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.hardware.PrinterManager
import snr.keikopos.hardware.getPrinterManager
import snr.keikopos.util.BackHandler

/**
 * Voyager screen whose Content wraps ContentBody in the gradient background with no onBack, so
 * every back action falls back to popping the navigator.
 */
class PrinterTestScreen : Screen {
    @Composable
    override fun Content() {
        CommonGradientBackground {
            ContentBody(onBack = null)
        }
    }

    /**
     * Called again at every read and write instead of being kept in a field, so each access goes
     * to whatever SessionManager.getInstance returns at that moment.
     */
    private fun getSessionManager(): SessionManager {
        return SessionManager.getInstance()
    }

    /**
     * Can be called with an explicit onBack, which then replaces the default of popping
     * LocalNavigator; the app bar, the system back handler and Escape all route through the same
     * handleBack.
     */
    @Composable
    fun ContentBody(
        onBack: (() -> Unit)?,
    ) {
        val navigator = LocalNavigator.current
        // Keyed on onBack and navigator so the lambda is rebuilt when either changes; with a null
        // onBack and a null navigator, the safe call makes back a no-op.
        val handleBack: () -> Unit = remember(onBack, navigator) {
            {
                if (onBack != null) {
                    onBack()
                } else {
                    navigator?.pop()
                }
            }
        }

        BackHandler { handleBack() }

        val focusRequester = remember { FocusRequester() }
        // Focus is requested once on entry so the root Box receives key events and Escape works
        // without the user clicking first.
        LaunchedEffect(Unit) { focusRequester.requestFocus() }

        val scope = rememberCoroutineScope()
        val printerManager = remember { getPrinterManager() }
        val snackbarHostState = remember { SnackbarHostState() }
        // One level is shared by all toasts, and the host reads it at render time, so a snackbar
        // still queued or showing takes on the level of the most recent showToast call.
        val toastLevel = remember { mutableStateOf(ToastLevel.Info) }

        fun showToast(message: String, level: ToastLevel = ToastLevel.Info) {
            toastLevel.value = level
            scope.launch {
                snackbarHostState.showSnackbar(message)
            }
        }

        // Not saveable: it starts empty on every entry and is filled only by the
        // listAvailablePrinters callbacks below.
        val availablePrinters = remember { mutableStateOf<List<String>>(emptyList()) }
        // Saveable so an unsaved choice survives recreation; changes here reach SessionManager
        // only through handleSave.
        val selectedPrinter = rememberSaveable { mutableStateOf(getSessionManager().printerName) }
        val printerSupportRaw = rememberSaveable { mutableStateOf(getSessionManager().printerSupportRaw) }
        val printerSupportBitmap = rememberSaveable { mutableStateOf(getSessionManager().printerSupportBitmap) }

        val hasBluetoothPermission = AppState.bluetoothPermissionGrantedState
        // Keyed on the permission value, so it runs again whenever permission flips. On revocation
        // the list is emptied and the dropdown switches to its permission item.
        LaunchedEffect(hasBluetoothPermission.value) {
            if (hasBluetoothPermission.value) {
                printerManager.listAvailablePrinters { printers ->
                    availablePrinters.value = printers
                }
            } else {
                availablePrinters.value = emptyList()
            }
        }

        LaunchedEffect(Unit) {
            // Registered once when this content enters composition; whenever PrinterManager
            // invokes the hook, the list is reloaded through the same callback path as above.
            printerManager.setOnPermissionGrantedForResume {
                printerManager.listAvailablePrinters { printers ->
                    availablePrinters.value = printers
                }
            }
        }

        // All three values are written together with no check on the name, so a blank selection
        // can be saved; the success toast follows the writes unconditionally.
        fun handleSave() {
            getSessionManager().printerName = selectedPrinter.value
            getSessionManager().printerSupportRaw = printerSupportRaw.value
            getSessionManager().printerSupportBitmap = printerSupportBitmap.value
            showToast("Konfigurasi printer berhasil disimpan", ToastLevel.Success)
        }

        fun testRaw() {
            // A blank name or an entry with the "Error:" prefix means no usable printer, so a
            // warning is shown and nothing is sent.
            if (selectedPrinter.value.isBlank() || selectedPrinter.value.startsWith("Error:")) {
                showToast("Pilih printer terlebih dahulu", ToastLevel.Warning)
                return
            }
            // Sample plain-text receipt sent as RAW data
            try {
                val testData = "KEIKOPOS TEST PRINT RAW\n-----------------------\nThis is a RAW/ESC command test.\n\n\n\n"
                // Only a thrown exception counts as failure; the info toast means printReceipt
                // returned, not that anything was printed.
                printerManager.printReceipt(selectedPrinter.value, testData)
                showToast("Perintah RAW dikirim ke printer", ToastLevel.Info)
            } catch (e: Exception) {
                showToast("Gagal print RAW: ${e.message}", ToastLevel.Danger)
            }
        }

        fun testBitmap() {
            // Same guard as testRaw, so both buttons refuse the same selections.
            if (selectedPrinter.value.isBlank() || selectedPrinter.value.startsWith("Error:")) {
                showToast("Pilih printer terlebih dahulu", ToastLevel.Warning)
                return
            }
            try {
                // Dummy bitmap data with all bits set
                val dummyBitmap = ByteArray(100) { 255.toByte() }
                // The info toast follows only if printBitmap returns without throwing; any
                // exception becomes a danger toast that carries its message.
                printerManager.printBitmap(selectedPrinter.value, dummyBitmap)
                showToast("Perintah Bitmap dikirim ke printer", ToastLevel.Info)
            } catch (e: Exception) {
                showToast("Gagal print Bitmap: ${e.message}", ToastLevel.Danger)
            }
        }

        // focusRequester comes before focusable so the requester binds to this focus target. The
        // preview handler consumes only the Escape key-down; key-up and every other key return
        // false and pass through.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .focusRequester(focusRequester)
                .focusable()
                .onPreviewKeyEvent { keyEvent ->
                    if (keyEvent.type == KeyEventType.KeyDown && keyEvent.key == Key.Escape) {
                        handleBack()
                        true
                    } else false
                },
            contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                // The app bar, the back handler and Escape all use handleBack, which falls back to
                // popping the navigator when no onBack is given.
                CommonTopAppBar(
                    title = "Tes Printer",
                    subtitle = "Tes kemampuan printer",
                    onBack = handleBack,
                    actions = { },
                )

                CommonSurfaceCard(
                    modifier = Modifier.fillMaxWidth(CommonUiDimens.screenContentWidthFraction),
                ) {
                    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                        Text("Pilih Printer", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(CommonUiDimens.spacingSm))

                        val printerExpanded = remember { mutableStateOf(false) }
                        Box(modifier = Modifier.fillMaxWidth()) {
                            // The input is read-only with a no-op onValueChange, so its text
                            // changes only through the dropdown setting selectedPrinter.
                            CustomInput(
                                value = selectedPrinter.value,
                                onValueChange = { },
                                label = "Printer",
                                readOnly = true,
                                contentDescription = "Pilih printer untuk tes cetak",
                                modifier = Modifier.fillMaxWidth(),
                                trailingIcon = { Text("▼") }
                            )
                            // Overlay matching the input's bounds catches taps over the whole
                            // field and opens the menu; it is declared after the input so it sits
                            // on top.
                            Box(modifier = Modifier.matchParentSize().clickable { printerExpanded.value = true })

                            DropdownMenu(
                                expanded = printerExpanded.value,
                                onDismissRequest = { printerExpanded.value = false },
                                modifier = Modifier.fillMaxWidth()
                            ) {
                                // The menu shows one of three states: a permission request when
                                // Bluetooth permission is missing, a reload item when the list is
                                // empty, or one item per printer.
                                if (!hasBluetoothPermission.value) {
                                    DropdownMenuItem(
                                        text = { Text("Izin diperlukan untuk daftar printer") },
                                        onClick = {
                                            printerManager.requestPermissions()
                                            printerExpanded.value = false
                                        }
                                    )
                                } else if (availablePrinters.value.isEmpty()) {
                                    DropdownMenuItem(
                                        text = { Text("Muat printer...") },
                                        onClick = {
                                            // Reload list
                                            scope.launch {
                                                // The menu closes right away; the list updates
                                                // later, whenever the callback delivers printers,
                                                // and stays empty if none come back.
                                                printerManager.listAvailablePrinters { printers ->
                                                    availablePrinters.value = printers
                                                }
                                            }
                                            printerExpanded.value = false
                                        }
                                    )
                                } else {
                                    availablePrinters.value.forEach { printerName ->
                                        DropdownMenuItem(
                                            text = { Text(printerName) },
                                            onClick = {
                                                if (!printerName.startsWith("Error:")) {
                                                    selectedPrinter.value = printerName
                                                } else {
                                                    showToast(printerName, ToastLevel.Danger)
                                                }
                                                printerExpanded.value = false
                                            }
                                        )
                                    }
                                }
                            }
                        }

                        Spacer(Modifier.height(CommonUiDimens.spacingLg))

                        Text("Uji Coba Cetak", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(CommonUiDimens.spacingSm))

                        Row(horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.Top) {
                            CustomButton(
                                text = "Test RAW/ESC",
                                onClick = { testRaw() },
                                modifier = Modifier.weight(1f),
                                icon = null,
                                contentDescription = "Kirim perintah RAW/ESC ke printer"
                            )
                            CustomButton(
                                text = "Test Bitmap",
                                onClick = { testBitmap() },
                                modifier = Modifier.weight(1f),
                                icon = null,
                                contentDescription = "Kirim cetak bitmap ke printer"
                            )
                        }

                        Spacer(Modifier.height(CommonUiDimens.spacingLg))

                        Text("Kemampuan Cetak", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(CommonUiDimens.spacingSm))
                        // Both switches change only local saveable state; they reach
                        // SessionManager when "Simpan Hasil Tes" calls handleSave.
                        CommonCompactSwitch(
                            checked = printerSupportRaw.value,
                            onCheckedChange = { printerSupportRaw.value = it },
                            label = "Mendukung RAW / ESC Command",
                            description = "Printer mendukung ESC/RAW command untuk formatting lanjutan"
                        )
                        CommonCompactSwitch(
                            checked = printerSupportBitmap.value,
                            onCheckedChange = { printerSupportBitmap.value = it },
                            label = "Mendukung Cetak Bitmap",
                            description = "Printer mendukung cetak gambar/logo pada struk"
                        )

                        Spacer(Modifier.height(CommonUiDimens.spacingLg))

                        CustomButton(
                            text = "Simpan Hasil Tes",
                            onClick = { handleSave() }
                        )
                    }
                }
            }

            // Declared last in the Box so it draws over the column, aligned to the bottom centre;
            // each snackbar is drawn with the current toastLevel.
            SnackbarHost(
                hostState = snackbarHostState,
                modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
            ) { data -> CustomToastSnackbar(data = data, level = toastLevel.value) }
        }
    }
}
