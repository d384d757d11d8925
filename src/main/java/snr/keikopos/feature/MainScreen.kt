/*
 * Builds the post-login Compose UI: a dialog warning about Small plan limits, a bank account row
 * with copy-to-clipboard feedback, and a Voyager screen that switches sections by the selected
 * navigation item. When MainScreen's content first enters composition, one LaunchedEffect calls
 * three checks one after another, passing them remembered state holders. The dialogs at the end of
 * Content show only while the flags in those holders are true. Each section switch, whether from
 * the bottom bar, the side rail or a section's own callback, writes the same selected value.
 * Terminal ID conflicts lead either to re-registration in a coroutine or back to the login screen,
 * and the device limit dialog only leads back to login.
 */
package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.rememberCoroutineScope
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import snr.keikopos.LocalSessionManager
import snr.keikopos.feature.sections.HomeSection
import snr.keikopos.feature.sections.LaporanSection
import snr.keikopos.feature.sections.MasterDataSection
import snr.keikopos.feature.sections.ToolsSection
import snr.keikopos.feature.sections.TransaksiSection
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomInput
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DialogType

/**
 * Shows the counts it is given against limits written into the text, not read from any plan data.
 * Either button first saves "suppress_small_warning" through AppSettingService, but only when the
 * checkbox is ticked, and then calls its callback. Hiding the dialog is left to the caller.
 */
@Composable
fun SmallPlanWarningDialog(
    barangCount: Int,
    transaksiCount: Int,
    lokasiCount: Int,
    onDismiss: () -> Unit,
    onViewPlan: () -> Unit
) {
    // Kept across recompositions, but it starts again at false each time the dialog leaves
    // composition and is shown again.
    var dontShowAgain by remember { mutableStateOf(false) }
    CustomDialog(
        title = "Paket Small Terbatas",
        dialogType = DialogType.WARNING,
        onConfirm = {
            if (dontShowAgain) {
                // Save preference to not show again
                AppSettingService().setItem("suppress_small_warning", "true")
            }
            onViewPlan()
        },
        onDismiss = {
            if (dontShowAgain) {
                // The same write happens on dismiss, so closing with NANTI still honours a ticked
                // checkbox. The setting is saved before onDismiss runs.
                AppSettingService().setItem("suppress_small_warning", "true")
            }
            onDismiss()
        },
        confirmText = "LIHAT PAKET",
        dismissText = "NANTI",
        buttonCount = 2,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Anda menggunakan paket Small dengan batasan:")
                Text("Barang: $barangCount / 1.000")
                Text("Transaksi: $transaksiCount / 100 (hari ini)")
                Text("Lokasi: $lokasiCount / 1")
                Spacer(Modifier.height(8.dp))
                Text("Upgrade untuk batasan lebih besar!", fontWeight = FontWeight.SemiBold)
                // Add a checkbox for "Don't show again"
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(
                        checked = dontShowAgain,
                        onCheckedChange = {
                            dontShowAgain = it
                        }
                    )
                    Text("Jangan tampilkan lagi", fontSize = 12.sp)
                }
            }
        }
    )
}


/**
 * Shows the bank name on the left and the account number with a copy button on the right. A click
 * copies only the account number, not the bank name, and swaps the icon to a check mark for a
 * while.
 */
@Composable
fun BankAccountRow(bankName: String, accountNumber: String) {
    val clipboardManager = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // 1. Logika Reset State
    // LaunchedEffect berjalan ulang setiap kali 'copied' berubah.
    // Jika 'copied' true, timer 1.5 detik dimulai, lalu diatur ulang ke false.
    LaunchedEffect(copied) {
        // Example: a click at t=0 sets copied to true, which restarts the effect. At t=1500 ms it
        // sets copied to false, which restarts the effect again, and this time it does nothing. A
        // second click before then sets copied to true while it is already true, so the key does
        // not change and the timer is not extended.
        if (copied) {
            delay(1500.milliseconds) // Tampilkan ikon centang selama 1.5 detik
            copied = false
        }
    }

    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(bankName,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold
        )

        Row (verticalAlignment = Alignment.CenterVertically) {
            Text(accountNumber,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            Spacer(Modifier.width(4.dp))

            // 2. Definisikan Vector Icon berdasarkan state
            val iconVector = if (copied) Icons.Default.Check else Icons.Default.ContentCopy
            // The tint and the icon read the same flag, so both return together when the effect
            // resets it.
            val iconTint = if (copied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            CustomIconButton(
                icon = iconVector, // <-- Menggunakan Vector Icon dinamis
                onClick = {
                    clipboardManager.setText(AnnotatedString(accountNumber))
                    copied = true // Picu LaunchedEffect
                },
                contentDescription = "Salin",
                tint = iconTint, // <-- Tint berubah menjadi warna primary saat tersalin
                size = 14.dp, // <-- Ukuran ikon kecil (14.dp)
                tooltip = "Salin Ke Clipboard"
            )
        }
    }
}


/**
 * The main screen after a user logs in: runs the start-up checks (licence expiry, Small plan usage,
 * device binding) and switches the sections by [NavigationItem].
 */
class MainScreen : Screen {
    /**
     * A plain companion var, not Compose state: changing it causes no recomposition, and Content
     * itself never reads it.
     */
    companion object {
        /** The Small plan warning is shown at most once per run of the program. */
        var smallWarningShownOnce = false
    }

    @Composable
    override fun Content() {
        // Throws if no Voyager Navigator is provided, so this screen must be shown inside one.
        val navigator = LocalNavigator.currentOrThrow
        val sessionManager = LocalSessionManager.current
        val scope = rememberCoroutineScope()
        // Home is the first section. The choice survives recompositions but resets if the screen
        // leaves composition.
        var selected by remember { mutableStateOf(NavigationItem.Home) }

        // The holders themselves, not their values, are handed to the checks below, so the checks
        // can write to them and make the dialogs recompose.
        val licenseExpiryDays = remember { mutableIntStateOf(0) }
        val showLicenseExpiryWarning = remember { mutableStateOf(false) }
        val warnBarang = remember { mutableIntStateOf(0) }
        val warnLokasi = remember { mutableIntStateOf(0) }
        val warnTransaksi = remember { mutableIntStateOf(0) }
        val showSmallWarning = remember { mutableStateOf(false) }
        // Seeded once from the session. Later changes to sessionManager.terminalId are not picked
        // up unless they are also written here, as the conflict dialog does.
        val terminalIdState = remember { mutableStateOf(sessionManager.terminalId) }
        val conflictMessage = remember { mutableStateOf("") }
        val newTerminalIdInput = remember { mutableStateOf("") }
        val showTerminalIdDialog = remember { mutableStateOf(false) }
        val deviceLimitMessage = remember { mutableStateOf("") }
        val showDeviceLimitDialog = remember { mutableStateOf(false) }

        // The Unit key runs this once per entry into composition, not on each recomposition. If a
        // check suspends, the next one waits for it, and all of them are cancelled when Content
        // leaves composition.
        LaunchedEffect(Unit) {
            licenseExpiryCheck(sessionManager, navigator, licenseExpiryDays, showLicenseExpiryWarning)
            smallWarningCheck(sessionManager, warnBarang, warnLokasi, warnTransaksi, showSmallWarning)
            registerBoundedDevice(
                sessionManager, terminalIdState, conflictMessage, newTerminalIdInput,
                showTerminalIdDialog, deviceLimitMessage, showDeviceLimitDialog
            )
        }

        // The same flag drives both the bottom bar and the side rail, so only one of them is
        // present at a time.
        val isWide by AppState.isWideScreenState()
        Scaffold(
            bottomBar = {
                if (!isWide) NavigationBar {
                    NavigationItem.entries.forEach { item ->
                        NavigationBarItem(
                            selected = selected == item,
                            onClick = { selected = item },
                            icon = { Icon(item.icon, contentDescription = item.title) },
                            label = { Text(item.title) },
                        )
                    }
                }
            }
        ) { padding ->
            Row(Modifier.fillMaxSize().padding(padding)) {
                if (isWide) NavigationRail {
                    NavigationItem.entries.forEach { item ->
                        NavigationRailItem(
                            selected = selected == item,
                            onClick = { selected = item },
                            icon = { Icon(item.icon, contentDescription = item.title) },
                            label = { Text(item.title) },
                        )
                    }
                }
                // weight(1f) gives the section all the width the rail leaves over.
                Box(Modifier.weight(1f).fillMaxSize()) {
                    // Home and Laporan receive a callback that writes selected, so they can switch
                    // the section as if a navigation item had been clicked. Tools also receives
                    // the width flag.
                    when (selected) {
                        NavigationItem.Home -> HomeSection(sessionManager, onNavigate = { selected = it })
                        NavigationItem.MasterData -> MasterDataSection(sessionManager)
                        NavigationItem.Transaksi -> TransaksiSection(sessionManager)
                        NavigationItem.Laporan -> LaporanSection(sessionManager, onNavigate = { selected = it })
                        NavigationItem.Tools -> ToolsSection(sessionManager, isWideScreen = isWide)
                    }
                }
            }
        }

        // Both buttons only clear the flag. The number of days is whatever the licence check wrote
        // into licenseExpiryDays.
        if (showLicenseExpiryWarning.value) {
            CustomDialog(
                title = "Lisensi Segera Berakhir",
                dialogType = DialogType.WARNING,
                onConfirm = { showLicenseExpiryWarning.value = false },
                onDismiss = { showLicenseExpiryWarning.value = false },
                confirmText = "OK",
                buttonCount = 1,
                content = { Text("Lisensi Anda berakhir dalam ${licenseExpiryDays.intValue} hari. Segera perpanjang.") }
            )
        }
        // Both callbacks only hide the dialog: LIHAT PAKET opens nothing here.
        if (showSmallWarning.value) {
            SmallPlanWarningDialog(
                barangCount = warnBarang.intValue,
                transaksiCount = warnTransaksi.intValue,
                lokasiCount = warnLokasi.intValue,
                onDismiss = { showSmallWarning.value = false },
                onViewPlan = { showSmallWarning.value = false }
            )
        }
        // Example: input "  T2 " while the current ID is "T1" trims to "T2", so the dialog closes
        // and the new ID is applied and registered. An input of "T1", or one that is blank, does
        // nothing and the dialog stays open. KELUAR replaces the whole navigator stack with
        // LoginScreen, so Back cannot return here.
        if (showTerminalIdDialog.value) {
            CustomDialog(
                title = "Terminal ID Sudah Dipakai",
                dialogType = DialogType.WARNING,
                onConfirm = {
                    val newId = newTerminalIdInput.value.trim()
                    if (newId.isNotBlank() && newId != terminalIdState.value) {
                        // Cleared before the coroutine starts so the dialog disappears at once,
                        // without waiting for registration.
                        showTerminalIdDialog.value = false
                        // This scope belongs to Content's composition, so the work is cancelled if
                        // the screen is left.
                        scope.launch {
                            // The session is updated first, then the local state, and only then is
                            // registration called, so both already hold the new ID by that call.
                            sessionManager.terminalId = newId
                            terminalIdState.value = newId
                            terminalRegistration(sessionManager, newTerminalIdInput)
                        }
                    }
                },
                onDismiss = { navigator.replaceAll(LoginScreen(sessionManager.id ?: "")) },
                confirmText = "SIMPAN",
                dismissText = "KELUAR",
                buttonCount = 2,
                content = {
                    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Shows whatever conflict text the device registration wrote.
                        Text(conflictMessage.value)
                        CustomInput(
                            value = newTerminalIdInput.value,
                            onValueChange = { newTerminalIdInput.value = it },
                            label = "Terminal ID Baru",
                            modifier = Modifier.fillMaxWidth(),
                        )
                    }
                }
            )
        }
        if (showDeviceLimitDialog.value) {
            // The device limit stays in force: the only way out of this dialog is back to login.
            CustomDialog(
                title = "Batas Device",
                dialogType = DialogType.ERROR,
                onConfirm = { navigator.replaceAll(LoginScreen(sessionManager.id ?: "")) },
                onDismiss = { navigator.replaceAll(LoginScreen(sessionManager.id ?: "")) },
                confirmText = "KELUAR",
                buttonCount = 1,
                content = { Text(deviceLimitMessage.value) }
            )
        }
    }
}
