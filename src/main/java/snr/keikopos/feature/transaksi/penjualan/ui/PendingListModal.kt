/*
 * Shows the pending sales transactions in a modal sheet, and only while the caller says it is
 * visible. The sheet holds a card with a header, a divider and a history list. The caller owns
 * every value and callback here, including the date range, search text and category, and this code
 * passes them through unchanged.
 */
package snr.keikopos.feature.transaksi.penjualan.ui

import snr.keikopos.global.CommonUiDimens.isWideScreen
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.models.JualHeadModel

@Composable
fun PendingListModal(
    visible: Boolean,
    pendingList: List<JualHeadModel>,
    onSelect: (Int) -> Unit,
    onClose: () -> Unit,
    isServer: Boolean = false,
    selectedDate: String? = "",
    dateOptions: List<String>? = emptyList(),
    onDateChange: ((String) -> Unit)? = {},
    startDate: String? = "",
    endDate: String? = "",
    onStartDateChange: ((String) -> Unit)? = {},
    onEndDateChange: ((String) -> Unit)? = {},
    searchQuery: String? = "",
    onSearchQueryChange: ((String) -> Unit)? = {},
    searchCategory: String? = "",
    onSearchCategoryChange: ((String) -> Unit)? = {},
    searchCategories: List<String>? = emptyList()
) {
    // Returning early keeps the sheet and its remembered state out of composition while hidden, so
    // each new showing starts with a fresh sheet state.
    if (!visible) return

    // Setting skipPartiallyExpanded to true makes the sheet open straight to full height, with no
    // half-height stop.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val isWide = isWideScreen()

    // The first argument is fixed at true because visibility was already checked above. Dismissing
    // the sheet, the header's close action and the list's back action all call onClose.
    CommonResponsiveSheet(
        true,
        onDismiss = onClose,
        sheetState = sheetState,
        widthFraction = 0.6f,
        isWideScreen = isWide
    ) {
        // The card fills the sheet's full width and height, so the list below it has a bounded
        // height to share out.
        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth().fillMaxHeight(),
        ) {
            Column(
                modifier = Modifier.padding(16.dp)
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    LocalHeaderSection(
                        title = "Daftar Pending",
                        subtitle = "Daftar transaksi yang masih pending/belum selesai diproses",
                        onClose = onClose,
                    )
                }

                // Below the divider, the list uses weight(1f) to take whatever height the header
                // leaves in the column. Tapping an item passes its Int to onSelect.
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp))

                // ==============================      LIST
                PenjualanHistoryList(
                    list = pendingList,
                    onClickItem = onSelect,
                    onBack = onClose,
                    modifier = Modifier.weight(1f),
                    onDelete = onSelect,
                    isServer = isServer,
                    selectedDate = selectedDate,
                    dateOptions = dateOptions,
                    onDateChange = onDateChange,
                    startDate = startDate,
                    endDate = endDate,
                    onStartDateChange = onStartDateChange,
                    onEndDateChange = onEndDateChange,
                    searchQuery = searchQuery,
                    onSearchQueryChange = onSearchQueryChange,
                    searchCategory = searchCategory,
                    onSearchCategoryChange = onSearchCategoryChange,
                    searchCategories = searchCategories
                )
            }
        }
    }
}
