package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.v_BarangModel

// ──────────────────────────────────────────────────────────────
// FIND BARANG MODAL
// ──────────────────────────────────────────────────────────────
@Composable
fun FindBarangModal(
    visible          : Boolean,
    currentLokasi    : String?      = "",
    initialSearch    : String?      = "",
    onClose          : () -> Unit,
    onSelect         : (v_BarangModel) -> Unit,
    multiSelect      : Boolean                                         = false,
    onMultiSelect    : ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
    excludeTipeProduk: List<String>?                                   = emptyList(),
) {
    // Returning before any remember call drops the sheet state while hidden, so every reopening
    // starts from a fresh, fully expanded sheet.
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    // Wide screens show the picker at 60% width; narrow screens use the full width.
    val widthFactor = if (isWideScreen) 0.6f else 1f
    // Skipping the partial state opens the sheet straight to full height.
    val sheetState   = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // visible is always true here because the hidden case has already returned above.
    CommonResponsiveSheet(
        visible = true,
        onClose = onClose,
        sheetState = sheetState,
        useWeb = isWideScreen,
        widthFactor = widthFactor
    ) {
        // Arguments are positional and excludeTipeProduk comes before initialSearch, so this order
        // must follow FindBarangContent's parameter list, not this function's.
        FindBarangContent(currentLokasi, excludeTipeProduk, initialSearch, onClose, onSelect, multiSelect, onMultiSelect)
    }
}

// ──────────────────────────────────────────────────────────────
// ADD BARANG MODAL
// ──────────────────────────────────────────────────────────────
@Composable
fun AddBarangModal(
    visible    : Boolean,
    onClose    : () -> Unit,
    onResult   : (v_BarangModel?) -> Unit,
    initialKode: String? = null,
    initialNama: String? = null,
) {
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    // Wide screens give this form 80% width, wider than the picker's 60%.
    val widthFactor = if (isWideScreen) 0.8f else 1f
    val sheetState   = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    CommonResponsiveSheet(
        visible = true,
        onClose = onClose,
        sheetState = sheetState,
        useWeb = isWideScreen,
        widthFactor = widthFactor
    ) {
        AddBarangContent(isWideScreen, onClose, onResult, initialKode, initialNama)
    }
}

// ──────────────────────────────────────────────────────────────
// SUMMARY ROW (reusable)
// ──────────────────────────────────────────────────────────────
@Composable
fun SummaryRow(
    label: String,
    value: String,
    color: Color = Color.Unspecified,
) {
    // Label sits left and value right, and both stay top-aligned when either wraps.
    Row(
        modifier              = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment     = Alignment.Top,
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, color = color, fontWeight = FontWeight.Bold)
    }
}
