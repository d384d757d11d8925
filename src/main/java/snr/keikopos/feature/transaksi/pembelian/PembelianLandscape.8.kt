package snr.keikopos.feature.transaksi.pembelian

import snr.keikopos.db.entities.ExpedisiEntity

// Callback handlers for the landscape purchase screen; each forwards user input
// to the matching purchase action.
private fun onToggleExtraInfo(viewModel: PembelianViewModel, checked: Boolean) {
    viewModel.toggleExtraInfo()
}

private fun onTipePpnLabelSelected(
    tipePpnLabels: List<String>,
    viewModel: PembelianViewModel,
    tipePpnValues: List<String>,
    selectedLabel: String
) {
    // Labels and values are paired by position. A label not in the list is ignored.
    val idx = tipePpnLabels.indexOf(selectedLabel)
    if (idx >= 0) onTipePpnChange(viewModel, tipePpnValues[idx])
}

private fun onNoDoTextChanged(viewModel: PembelianViewModel, text: String) {
    onNoDoChange(viewModel, text)
}

private fun onKodeProduksiTextChanged(viewModel: PembelianViewModel, text: String) {
    onKodeProduksiChange(viewModel, text)
}

private fun onBiayaPerolehanTextChanged(viewModel: PembelianViewModel, text: String) {
    // Anything but digits, dot and comma is stripped, so "Rp 12.5" parses as 12.5. A comma stays
    // in the text and fails the parse, as does empty input, so "1,5" or "" is stored as 0.0.
    val value = text.replace(Regex("[^0-9.,]"), "").toDoubleOrNull() ?: 0.0
    onBiayaPerolehanChange(viewModel, value)
}

private fun onTipeBiayaPerolehanLabelSelected(
    tipeBiayaLabels: List<String>,
    viewModel: PembelianViewModel,
    tipeBiayaOptions: List<String>,
    selectedLabel: String
) {
    val idx = tipeBiayaLabels.indexOf(selectedLabel)
    if (idx >= 0) onTipeBiayaPerolehanChange(viewModel, tipeBiayaOptions[idx])
}

private fun onBiayaPerolehanHutangTextChanged(viewModel: PembelianViewModel, text: String) {
    val value = text.replace(Regex("[^0-9.,]"), "").toDoubleOrNull() ?: 0.0
    onBiayaPerolehanHutangChange(viewModel, value)
}

private fun onExpedisiNameSelected(state: PembelianState, viewModel: PembelianViewModel, name: String) {
    // The first entry with a matching name wins. An unknown name changes nothing.
    val exp: ExpedisiEntity? = state.listExpedisi.firstOrNull { it.nama == name }
    if (exp != null) onExpedisiSelected(viewModel, exp.id)
}
