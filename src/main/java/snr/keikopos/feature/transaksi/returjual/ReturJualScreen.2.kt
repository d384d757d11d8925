package snr.keikopos.feature.transaksi.returjual

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import snr.keikopos.global.CommonExpandableCard
import snr.keikopos.global.CommonSurfaceCard

@Composable
fun ReturJualInfoSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onSearchCustomer: () -> Unit = {},
    onScanCustomer: () -> Unit = {},
) {
    CommonExpandableCard(
        title = "Informasi Umum",
        isExpanded = state.isCustomerInfoExpanded,
        onToggle = { expanded -> viewModel.toggleSectionExpanded(ReturJualSection.CUSTOMER_INFO, expanded) }
    ) {
        ReturJualInfoSectionContent(state, onSearchCustomer, onScanCustomer)
    }
}

@Composable
fun ReturJualInputSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    barcodeFocus: FocusRequester,
    /* Focus states khusus kolom input (dipakai ReturJualInputSectionContent) */
    qtyFocus: FocusRequester,
    hargaFocus: FocusRequester,
    satuanFocus: FocusRequester,
    isWideScreen: Boolean,
    onShowScanner: () -> Unit,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        // Arguments are positional and the three FocusRequesters share one type, so swapping
        // satuanFocus, qtyFocus or hargaFocus would compile and silently move focus to the wrong
        // field; this order must match ReturJualInputSectionContent.
        ReturJualInputSectionContent(
            isWideScreen, state, viewModel, barcodeFocus,
            onShowScanner, satuanFocus, qtyFocus, hargaFocus
        )
    }
}

@Composable
fun ReturJualCartSection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBatch: ((Int) -> Unit)? = null,
    modifier: Modifier = Modifier,
) {
    // Only this section takes a caller modifier; fillMaxWidth is chained after it.
    CommonSurfaceCard(modifier = modifier.fillMaxWidth()) {
        ReturJualCartSectionContent(state, viewModel, onBatch)
    }
}

@Composable
fun ReturJualSummarySection(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        ReturJualSummarySectionContent(state, viewModel)
    }
}
