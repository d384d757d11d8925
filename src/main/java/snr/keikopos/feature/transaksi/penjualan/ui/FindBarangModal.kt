/*
 * Shows the item search screen inside a responsive sheet whose layout follows the wide-screen
 * check, and turns a single pick into select-then-close. Null location, search text and exclusion
 * list are replaced by empty values before reaching CariBarang, while multi-select results go
 * straight to onMultiSelect without closing the sheet here.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import snr.keikopos.feature.shared.CariBarang
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.v_BarangModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FindBarangModal(
    visible: Boolean,
    currentLokasi: String? = "", onClose: () -> Unit,
    onSelect: (v_BarangModel) -> Unit,
    showHpp: Boolean = false,
    multiSelect: Boolean = false,
    onMultiSelect: ((Map<String, Pair<v_BarangModel, Double>>) -> Unit)? = null,
    initialSearch: String?="",
    excludeTipeProduk:List<String>?= emptyList(),
) {
    // Returning early means the sheet state below is not remembered while hidden, so each new
    // showing starts with fresh state.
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
        // Keyed on both callbacks so the wrapper is rebuilt only when either changes; onSelect
        // runs before onClose so the caller gets the item before the sheet goes away.
        val onItemSelect = remember(onSelect, onClose) {
            { barang: v_BarangModel ->
                onSelect(barang)
                onClose()
            }
        }
        CariBarang(
            showHPP = showHpp,
            currentLokasi = currentLokasi ?: "",
            excludeTipeProduk = excludeTipeProduk ?: emptyList(),
            initialSearch = initialSearch ?: "",
            onClose = onClose,
            onItemClick = onItemSelect,
            multiSelect = multiSelect,
            onMultiSelect = onMultiSelect
        )
    }
}
