package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.delay
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.models.BeliDetailModel
import snr.keikopos.models.SupplierModel

@Composable
fun EditPembelianItemModal(
    visible: Boolean,
    item: BeliDetailModel?,
    qtyValue: String,
    hppValue: String,
    discountValue: String,
    satuanValue: String,
    lokasiValue: String,
    availableSatuans: List<String>,
    availableLokasis: List<String>,
    multiSatuans: List<BarangMultiPriceModel>? = emptyList(),
    onQtyChange: (String) -> Unit,
    onHPPChange: (String) -> Unit,
    onDiscountChange: (String) -> Unit,
    onSatuanChange: (String) -> Unit,
    onLokasiChange: (String) -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit
) {
    // Returning early removes the sheet and its remembered focus requesters from composition, so
    // each opening starts with fresh state. A null item never shows the sheet, even when visible
    // is true.
    if (!visible || item == null) return

    val isWideScreen by AppState.isWideScreenState()
    val itemSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // Focus handling
    val satuanEditFocus = remember { FocusRequester() }
    val qtyEditFocus = remember { FocusRequester() }

    val hppEditFocus = remember { FocusRequester() }
    val discEditFocus = remember { FocusRequester() }
    val lokasiEditFocus = remember { FocusRequester() }

    // Give the sheet time to open before focusing the quantity field
    LaunchedEffect(visible) {
        // Hidden modals return before this effect, so it runs again each time the modal reappears.
        if (visible) {
            delay(300.milliseconds)
            qtyEditFocus.requestFocus()
        }
    }

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = itemSheetState,
        isWideScreen = isWideScreen,
        dialogWidth = 0.3f
    ) {
        // Arguments are positional, and several share the type (String) -> Unit or FocusRequester.
        // Swapping two of them would still compile but wire the wrong field, so keep this order
        // matched to EditPembelianItemContent's parameters.
        EditPembelianItemContent(
            qtyValue, multiSatuans, satuanValue, onSatuanChange, onHPPChange, onQtyChange, item,
            qtyEditFocus, availableSatuans, satuanEditFocus, discEditFocus,
            availableLokasis, onSave, discountValue, onDiscountChange, lokasiValue, onLokasiChange, lokasiEditFocus,
            hppEditFocus, hppValue, onClose
        )
    }
}

@Composable
fun FindSupplierModal(
    visible: Boolean,
    onClose: () -> Unit,
    onSelect: (SupplierModel) -> Unit
) {
    if (!visible) return
    val isWideScreen by AppState.isWideScreenState()
    // Wide screens get a 60% dialog; narrow ones fill the width.
    val dialogWidth = if (isWideScreen) 0.6f else 1.0f
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        dialogWidth = dialogWidth
    ) {
        FindSupplierContent(onClose, onSelect)
    }
}
