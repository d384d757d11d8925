package snr.keikopos.feature

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import kotlin.time.Duration.Companion.milliseconds
import snr.keikopos.data.AppSettingService
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.DialogType

/**
 * Shows current usage against the Small plan limits; onViewPlan runs on confirm and onDismiss on
 * cancel, each after the optional suppression flag is saved.
 */
@Composable
fun SmallPlanWarningDialog(
    barangCount: Int,
    transaksiCount: Int,
    lokasiCount: Int,
    onDismiss: () -> Unit,
    onViewPlan: () -> Unit
) {
    // Kept only while the dialog is in composition; the choice is persisted solely through the
    // confirm or dismiss callbacks, so closing the dialog any other way drops it.
    var dontShowAgain by remember { mutableStateOf(false) }
    CustomDialog(
        title = "Paket Small Terbatas",
        type = DialogType.WARNING,
        onConfirm = {
            if (dontShowAgain) {
                // Save preference to not show again
                AppSettingService().setItem("suppress_small_warning", "true")
            }
            onViewPlan()
        },
        onDismiss = {
            if (dontShowAgain) {
                // Both buttons save the same flag, so closing with "NANTI" still suppresses future
                // warnings when the box is ticked; an unticked box writes nothing and never clears
                // an earlier saved value.
                AppSettingService().setItem("suppress_small_warning", "true")
            }
            onDismiss()
        },
        confirmText = "LIHAT PAKET",
        cancelText = "NANTI",
        buttonCount = 2,
        content = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Anda menggunakan paket Small dengan batasan:")
                // The limits 1.000, 100 and 1 are fixed text here, not read from the counts, so
                // the displayed usage can exceed them without any change in the dialog.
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
 * Shows a bank name with its account number and a copy button that puts only the number on the
 * clipboard.
 */
@Composable
fun BankAccountRow(bankName: String, accountNumber: String) {
    val clipboardManager = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // 1. Logika Reset State
    // LaunchedEffect berjalan ulang setiap kali 'copied' berubah.
    // Jika 'copied' true, timer 1.5 detik dimulai, lalu diatur ulang ke false.
    LaunchedEffect(copied) {
        if (copied) {
            // Pressing copy again within the 1.5 s window leaves copied true, so the key does not
            // change, the effect does not restart and the check mark still clears at the first
            // timer's end.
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
            // Primary tint marks the copied state alongside the check icon, so both revert
            // together when copied resets.
            val iconTint = if (copied) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            CustomIconButton(
                vector = iconVector, // <-- Menggunakan Vector Icon dinamis
                onClick = {
                    clipboardManager.setText(AnnotatedString(accountNumber))
                    copied = true // Picu LaunchedEffect
                },
                title = "Salin",
                tint = iconTint, // <-- Tint berubah menjadi warna primary saat tersalin
                iconSize = 14.dp, // <-- Ukuran ikon kecil (14.dp)
                tooltip = "Salin Ke Clipboard"
            )
        }
    }
}
