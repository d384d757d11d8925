package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

// Input fields for adding a new expedisi (name, address, phone).
@Composable
private fun PembelianLandscapeFields(
    state: PembelianState,
    viewModel: PembelianViewModel,
) {
    // Each field shows the value held in state and sends edits to viewModel, so typed text appears
    // only once the state is updated.
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // remember(viewModel) keeps the same lambda instance across recompositions, so CustomInput
        // gets an unchanged callback each time; a new one is built only when a different viewModel
        // is passed.
        CustomInput(
            value = state.inputNamaExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onNamaExpedisiBaruChange(v) }
            },
            label = "Nama Expedisi*",
            placeholder = "Nama perusahaan expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
        CustomInput(
            value = state.inputAlamatExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onAlamatExpedisiBaruChange(v) }
            },
            label = "Alamat",
            placeholder = "Alamat expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
        CustomInput(
            value = state.inputTeleponExpedisiBaru,
            onValueChange = remember(viewModel) {
                { v -> viewModel.onTeleponExpedisiBaruChange(v) }
            },
            label = "Telepon",
            placeholder = "Nomor telepon expedisi",
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
