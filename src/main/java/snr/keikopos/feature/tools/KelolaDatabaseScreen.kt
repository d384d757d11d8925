package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel
import snr.keikopos.theme.KeikoTheme
import snr.keikopos.theme.NeonAqua

@Composable
fun KelolaDatabaseScreen(onBack: () -> Unit) {
    // Tab selection is kept with remember only, so it resets to "info" when this screen leaves
    // composition.
    var selectedTab by remember { mutableStateOf("info") }
    // Only the toast level is held here; the action callbacks set it but never call showSnackbar,
    // so no message is shown from this screen's handlers.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val snackbarHostState = remember { SnackbarHostState() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { key ->
                if (key.type == KeyEventType.KeyDown && (key.key == Key.Escape || key.key == Key.Back)) {
                    onBack()
                    true
                } else {
                    false
                }
            }
    ) {
        CommonTopAppBar(title = "Kelola Database", onBack = onBack, actions = {})
        // The snackbar host sits in the column between the top bar and the tabs, so a shown toast
        // pushes the tab content down rather than overlaying it.
        SnackbarHost(hostState = snackbarHostState) { data ->
            CustomToastSnackbar(data = data, level = toastLevel)
        }

        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            val tabs = listOf(
                ModernTabItem("info", "Info", Icons.Default.Info),
                ModernTabItem("backup", "Backup", Icons.Default.Backup),
                ModernTabItem("danger", "Bahaya", Icons.Default.Warning)
            )

            // The two trailing booleans are positional after a named modifier argument, so their
            // order must follow ModernTab's parameter order exactly.
            ModernTab(
                tabs = tabs,
                selectedId = selectedTab,
                onTabSelected = { selectedTab = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                false,
                true
            )

            // The string ids must match the ids given to ModernTabItem above; an id with no branch
            // here renders nothing below the tabs rather than failing.
            when (selectedTab) {
                "info" -> InfoTab { toastLevel = it }
                "backup" -> BackupTab { toastLevel = it }
                "danger" -> DangerTab { toastLevel = it }
            }
        }
    }
}

@Composable
private fun InfoTab(setToast: (ToastLevel) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item { /* Stats Card */ }
        item { /* Info Card */ }
        // Vacuum and Rebuild Index currently only set the toast level to Info.
        item { ActionCard("Vacuum Database", "Kompak database untuk memperkecil ukuran.", Icons.Default.CleaningServices, MaterialTheme.colorScheme.tertiary, onClick = { setToast(ToastLevel.Info) }) }
        item { ActionCard("Rebuild Index", "Bangun ulang indeks untuk optimasi query.", Icons.Default.Tune, NeonAqua, onClick = { setToast(ToastLevel.Info) }) }
    }
}

@Composable
private fun BackupTab(setToast: (ToastLevel) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item { /* Last Backup Card */ }
        item { ActionCard("Backup Database", "Simpan salinan database ke file.", Icons.Default.Backup, KeikoTheme.extraColors.success, onClick = { setToast(ToastLevel.Info) }) }
        item { ActionCard("Restore Database", "Pulihkan database dari file backup.", Icons.Default.Restore, MaterialTheme.colorScheme.primary, onClick = { setToast(ToastLevel.Info) }) }
    }
}

@Composable
private fun DangerTab(setToast: (ToastLevel) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item { /* Warning Card */ }
        // The destructive action is the only one that sets ToastLevel.Danger, matching its error
        // colour and its placement on the separate Bahaya tab.
        item { ActionCard("Hapus Semua Transaksi", "Hapus penjualan, pembelian, retur, jurnal. Master data tetap tersimpan.", Icons.Default.DeleteSweep, MaterialTheme.colorScheme.error, onClick = { setToast(ToastLevel.Danger) }) }
    }
}

@Composable
private fun ActionCard(
    title: String,
    description: String,
    icon: ImageVector,
    color: Color,
    isLoading: Boolean = false,
    onClick: () -> Unit
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Row(modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            // The icon tile uses the action colour at 12% alpha as background with the full colour
            // as tint, so each card's accent comes from one colour value.
            Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(CommonUiDimens.cornerMd), color = color.copy(alpha = 0.12f)) {
                // The empty content description leaves the icon unannounced to accessibility
                // services; the title text carries the meaning.
                Box(contentAlignment = Alignment.Center) { Icon(icon, "", modifier = Modifier.size(22.dp), tint = color) }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            }
            // While isLoading is true the spinner replaces the chevron, but the card keeps its
            // onClick, so taps still fire during loading; nothing here passes true, so the default
            // false always applies.
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Icon(Icons.Default.ChevronRight, title, modifier = Modifier.size(20.dp), tint = color)
        }
    }
}
