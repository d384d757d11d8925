/*
 * Renders a year-end closing screen where the user picks a year and runs
 * JurnalPenutupService.generate for it, then shows the outcome both as a tinted result card and as
 * a snackbar toast. The composable keeps all screen state in remembered MutableState holders and
 * hands them to the private generate function, which changes them from a coroutine launched in the
 * screen's scope. The toast level set by generate picks both the snackbar style and the result
 * card colors. The selected year defaults to the previous calendar year in the device's time zone.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.shared.repository.JurnalPenutupService
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft

/**
 * Jurnal Penutup Akhir Tahun.
 *
 * Akun Pendapatan & Biaya untuk tahun yang dipilih ditutup ke Laba Ditahan.
 */
@Composable
fun JurnalPenutupScreen(onBack: () -> Unit) {

    // Coroutines started by generate run in this scope, so they belong to this composition rather
    // than to the button that launched them.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // Shared by the snackbar and the result card; it starts as Info, but the card only appears
    // once a run has set it to Success or Danger.
    val toastLevel = remember { mutableStateOf(ToastLevel.Info) }
    // The database is looked up once and kept across recompositions, and the service below is
    // built once over that same instance.
    val db = remember { DatabaseHelper.database }
    val service = remember { JurnalPenutupService(db) }
    val isWide = AppState.isWideScreenState()

    val isLoading = remember { mutableStateOf(false) }
    // An empty string hides the result card; generate clears it at the start of each run, so an
    // older result disappears while a new one is processing.
    val resultMsg = remember { mutableStateOf("") }

    // Tahun dipilih — default tahun lalu (karena tutup buku tahun yang lalu)
    val selectedTahun = remember {
        // For example, if the device date falls in 2025, the screen opens on 2024.
        mutableStateOf(Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).year - 1)
    }

    Box(
        modifier = Modifier.fillMaxSize()
    ) {
    Column(modifier = Modifier.fillMaxSize()) {

        CommonTopAppBar(
            title = "Jurnal Penutup Tahunan",
            subtitle = "Tutup akun Pendapatan & Biaya ke Laba Ditahan",
            onBack = onBack,
            actions = {}
        )

        Column(
            modifier = Modifier.fillMaxSize().padding(CommonUiDimens.spacingMd),
            verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
        ) {
            CommonSurfaceCard {
                Column(
                    modifier = Modifier.padding(CommonUiDimens.spacingMd),
                    verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                ) {
                    Text("Jurnal Penutup Akhir Tahun", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text(
                        "Fungsi ini akan membuat jurnal penutup untuk tahun yang dipilih. " +
                        "Semua akun Pendapatan dan Biaya akan di-reset ke 0, dan saldonya dipindahkan ke Laba Ditahan.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )

                    Text("Tahun:", style = MaterialTheme.typography.labelMedium, fontWeight = FontWeight.Bold)

                    // Year picker
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingSm)
                    ) {
                        // The button is labelled with the year it moves to, so it shows 2023 while
                        // 2024 is selected. Decrementing only happens while the year is above
                        // 2020, so 2020 is the lowest year this button reaches, even though the
                        // label then reads 2019.
                        CustomButton(
                            text = "${selectedTahun.value - 1}",
                            onClick = { if (selectedTahun.value > 2020) selectedTahun.value-- },
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            contentDescription = "Kurangi tahun"
                        )
                        Text(
                            selectedTahun.value.toString(),
                            fontWeight = FontWeight.Bold,
                            fontSize = 18.sp,
                            modifier = Modifier.width(60.dp),
                            textAlign = TextAlign.Center
                        )
                        // No upper bound is applied, so the year can be moved past the current
                        // year.
                        CustomButton(
                            text = "${selectedTahun.value + 1}",
                            onClick = { selectedTahun.value++ },
                            containerColor = MaterialTheme.colorScheme.surfaceVariant,
                            contentColor = MaterialTheme.colorScheme.onSurfaceVariant,
                            contentDescription = "Tambah tahun"
                        )
                    }

                    // Generate button
                    CustomButton(
                        text = if (isLoading.value) "Memproses..." else "Proses ${selectedTahun.value}",
                        onClick = { generate(scope, service, snackbarHostState, isLoading, resultMsg, selectedTahun, toastLevel) },
                        icon = Icons.Default.PlayCircle,
                        enabled = !isLoading.value,
                        containerColor = if (!isLoading.value) primary else MaterialTheme.colorScheme.surfaceVariant,
                        contentDescription = "Generate jurnal penutup tahun ${selectedTahun.value}"
                    )
                }
            }

            // Result
            if (resultMsg.value.isNotEmpty()) {
                // Success tints the card with successSoft at 15% alpha. Any other level, which
                // after a run means Danger, tints it with errorSoft.
                CommonSurfaceCard(
                    containerColor = if (toastLevel.value == ToastLevel.Success)
                        successSoft.copy(alpha = 0.15f) else errorSoft.copy(alpha = 0.15f)
                ) {
                    Text(
                        resultMsg.value,
                        modifier = Modifier.padding(CommonUiDimens.spacingMd),
                        color = if (toastLevel.value == ToastLevel.Success) successSoft else errorSoft,
                        fontWeight = FontWeight.Medium
                    )
                }
            }
        }
    }

        // Placed in the Box after the Column so it draws on top of the content, aligned to the
        // bottom; each toast is styled by the toast level current at render time.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(CommonUiDimens.spacingMd)
        ) { data -> CustomToastSnackbar(data, toastLevel.value) }
    }
}

/**
 * Runs one closing pass in the given scope and reports the outcome only through the passed-in
 * state holders and the snackbar host; it returns immediately, before the work finishes.
 */
private fun generate(
    scope: CoroutineScope,
    service: JurnalPenutupService,
    snackbarHostState: SnackbarHostState,
    isLoading: MutableState<Boolean>,
    resultMsg: MutableState<String>,
    selectedTahun: MutableState<Int>,
    toastLevel: MutableState<ToastLevel>
) {
    scope.launch {
        // Setting this flag disables the process button and switches its label to "Memproses..."
        // on the next recomposition.
        isLoading.value = true
        resultMsg.value = ""
        try {
            // The year is read when the coroutine runs, not when the button was tapped. The
            // returned journal number is placed into the success message.
            val noJurnal = service.generate(selectedTahun.value)
            resultMsg.value = "Jurnal penutup $noJurnal berhasil dibuat!"
            // The level is set before showSnackbar so the toast and the card render with the
            // success style.
            toastLevel.value = ToastLevel.Success
            // showSnackbar suspends until the snackbar is dismissed or times out, so the button
            // stays disabled for as long as the toast is visible.
            snackbarHostState.showSnackbar(resultMsg.value)
        } catch (e: Exception) {
            // Any Exception from the service lands here; if the exception has no message, the text
            // reads "Gagal: null".
            resultMsg.value = "Gagal: ${e.message}"
            toastLevel.value = ToastLevel.Danger
            snackbarHostState.showSnackbar(resultMsg.value)
        }
        // This line is reached after either branch completes, re-enabling the button once its
        // toast has finished.
        isLoading.value = false
    }
}
