package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.SnackbarData
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import snr.keikopos.global.CommonTopBarGradient
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.models.ReturJualHeadModel

// Top bar and snackbar composables, plus small callbacks that forward actions to the view model.

@Composable
private fun ReturJualTopBar(
    state: ReturJualState,
    viewModel: ReturJualViewModel,
    onBack: () -> Unit,
) {
    CommonTopBarGradient {
        ReturJualTopBarBody(state, viewModel, onBack)
    }
}

@Composable
private fun ReturJualSnackbarHost(snackbarHostState: SnackbarHostState, state: ReturJualState) {
    // Every snackbar from this host is drawn through ReturJualSnackbarContent, so all messages
    // share the state-driven toast style.
    SnackbarHost(hostState = snackbarHostState, snackbar = { data ->
        ReturJualSnackbarContent(state, data)
    })
}

@Composable
private fun ReturJualSnackbarContent(state: ReturJualState, data: SnackbarData) {
    // The toast level comes from the screen state, not from SnackbarData, so the style shown is
    // whatever the state holds when the snackbar is drawn.
    CustomToastSnackbar(
        data = data,
        toastLevel = state.toastLevel
    )
}

/**
 * Delete and undelete pass the whole head model, not just its id.
 */
private fun onDeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.deleteHistory(head)
}

private fun onUndeleteHistory(viewModel: ReturJualViewModel, head: ReturJualHeadModel) {
    viewModel.undeleteHistory(head)
}

private fun onHistoryExpand(viewModel: ReturJualViewModel, id: String) {
    viewModel.onHistoryExpand(id)
}

private fun onOpenBatchDialog(viewModel: ReturJualViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}

private fun onOpenBatchDialogAlt(viewModel: ReturJualViewModel, index: Int) {
    viewModel.openBatchDialog(index)
}
