package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.models.BarangModel

// Sheet content for editing a master item's fields, with cancel and save buttons.
@Composable
private fun ColumnScope.EditBarangSheet(b: BarangModel, editNama: MutableState<String>, editSatuan: MutableState<String>, editJenis: MutableState<String>, editHpp: MutableState<String>, editHarga: MutableState<String>, viewModel: PembelianViewModel) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "Edit Master Barang",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium
        )
        // The kode is shown read-only and is not passed to saveEditBarang, so it cannot be changed
        // here.
        Text(
            "Kode: ${b.kode}",
            color = MaterialTheme.colorScheme.outline,
            style = MaterialTheme.typography.bodySmall
        )
        // Each field writes straight into a MutableState owned by the caller. The values survive
        // recomposition and are read only when SIMPAN is pressed.
        CustomInput(
            value = editNama.value,
            onValueChange = { editNama.value = it },
            label = "Nama",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Nama barang master"
        )
        CustomInput(
            value = editSatuan.value,
            onValueChange = { editSatuan.value = it },
            label = "Satuan",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Satuan barang master"
        )
        CustomInput(
            value = editJenis.value,
            onValueChange = { editJenis.value = it },
            label = "Jenis",
            modifier = Modifier.fillMaxWidth(),
            contentDescription = "Jenis atau kategori barang"
        )
        // The number keyboard is only a hint and the text can hold anything. For example, "12,5"
        // does not parse as a Double, so it saves as 0.0, while "12.5" saves as 12.5.
        CustomInput(
            value = editHpp.value,
            onValueChange = { editHpp.value = it },
            label = "HPP",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            contentDescription = "Harga Pokok Penjualan"
        )
        CustomInput(
            value = editHarga.value,
            onValueChange = { editHarga.value = it },
            label = "Harga Jual",
            modifier = Modifier.fillMaxWidth(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            contentDescription = "Harga jual barang"
        )
        // Both buttons use weight(1f), so they split the row width equally.
        Row(
            verticalAlignment = Alignment.Top,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // BATAL only calls closeEditBarang and does not reset the edit states here.
            CustomOutlinedButton(
                text = "BATAL",
                onClick = { closeEditBarang(viewModel) },
                modifier = Modifier.weight(1f),
                contentDescription = "Batal edit barang master"
            )
            // Save is enabled only while nama is not blank. HPP and harga are not checked here, so
            // empty or bad price text still saves as 0.0.
            CustomButton(
                text = "SIMPAN",
                onClick = {
                    // Unparsable prices fall back to 0.0; a blank jenis is saved as null
                    saveEditBarang(
                        viewModel = viewModel,
                        nama = editNama.value,
                        satuan = editSatuan.value,
                        hpp = editHpp.value.toDoubleOrNull() ?: 0.0,
                        harga = editHarga.value.toDoubleOrNull() ?: 0.0,
                        jenis = editJenis.value.ifBlank { null }
                    )
                },
                modifier = Modifier.weight(1f),
                enabled = editNama.value.isNotBlank(),
                contentDescription = "Simpan perubahan barang master"
            )
        }
    }
}
