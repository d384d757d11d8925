/*
 * Shows a confirmation sheet after a sale is saved, with the change due when it is positive and a
 * close button. Nothing is drawn while visible is false. Dismissing the sheet and pressing the
 * button both call onClose. A focus requester that is passed in is attached to the button and
 * asked for focus once the sheet is shown.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomButton
import snr.keikopos.global.formatCurrency
import snr.keikopos.theme.KeikoTheme

@Composable
fun ChangeModal(
    visible: Boolean,
    onClose: () -> Unit,
    changeAmount: Double,
    focusRequester: androidx.compose.ui.focus.FocusRequester? = null
) {
    // Because this returns before anything is remembered, each time the sheet reappears its sheet
    // state and fallback focus requester are created fresh.
    if (!visible) return

    // Skipping the partial state makes the sheet open at full height, with no half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen(),
        widthFraction = 0.4f
    ) {
        Column(modifier = Modifier.padding(24.dp).fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(Icons.Default.CheckCircle, "", Modifier.size(64.dp), KeikoTheme.extraColors.success)
            Spacer(Modifier.height(16.dp))
            Text("Transaksi Berhasil Disimpan", style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
            // A change of zero or less, as in an exact payment, shows only the success title.
            if (changeAmount > 0) {
                Spacer(Modifier.height(24.dp))
                Text("Kembalian:", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
                Text(formatCurrency(changeAmount), style = MaterialTheme.typography.displayMedium, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(32.dp))
            val btnModifier = Modifier.fillMaxWidth()
            CustomButton(
                "Tutup (Esc)", 
                onClose, 
                modifier = btnModifier.focusRequester(focusRequester ?: remember { FocusRequester() }),
                contentDescription = "Tutup dialog pembayaran"
            )
        }
    }
    
    // The effect runs after composition, so the button already holds the requester when focus is
    // requested.
    LaunchedEffect(visible) { if (visible) focusRequester?.requestFocus() }
}
