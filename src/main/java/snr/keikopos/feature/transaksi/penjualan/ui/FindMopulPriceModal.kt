/*
 * Shows the CariMopulPrice picker inside a responsive sheet while visible is true. Picking an
 * entry passes it to onSelect, then closes through onClose.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import snr.keikopos.feature.shared.CariMopulPrice
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.MoPulPricelistModel

@Composable
fun FindMopulPriceModal(
    visible: Boolean,
    onClose: () -> Unit,
    onSelect: (MoPulPricelistModel) -> Unit
) {
    // Returning before the remember call means the sheet state is held only while the sheet is
    // shown.
    if (!visible) return

    // skipPartiallyExpanded stops the sheet from pausing at half height.
    val modalState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isWideScreen = isWideScreen()

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = modalState,
        isWideScreen = isWideScreen,
        widthFraction = dialogWidth
    ) {
        // Selection calls onSelect before onClose.
        CariMopulPrice(
            onClose = onClose,
            onItemClick = {
                onSelect(it)
                onClose()
            }
        )
    }
}
