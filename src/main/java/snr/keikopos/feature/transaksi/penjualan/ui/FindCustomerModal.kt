/*
 * Shows the customer search screen in the same responsive sheet used for item search, reporting
 * the chosen customer and then closing. Nothing is drawn or remembered while visible is false.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.feature.shared.CariCustomer
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.CustomerModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindCustomerModal(
    visible: Boolean,
    onClose: () -> Unit,
    onSelect: (CustomerModel) -> Unit
) {
    if (!visible) return

    val sheetState = androidx.compose.material3.rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isWide = isWideScreen()

    CommonResponsiveSheet(
        visible = visible,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWide,
        widthFraction = dialogWidth
    ) {
        // Remembered per callback pair so CariCustomer gets a stable lambda; each selection closes
        // the sheet only after onSelect returns.
        val onItemSelect = remember(onSelect, onClose) {
            { customer: CustomerModel ->
                onSelect(customer)
                onClose()
            }
        }
        CariCustomer(
            onClose = onClose,
            onItemSelect = onItemSelect
        )
    }
}
