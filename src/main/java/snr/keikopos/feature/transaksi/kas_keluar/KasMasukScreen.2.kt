package snr.keikopos.feature.transaksi.kas_keluar

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomIconButton

private fun State<Boolean>.isWideScreen(): Boolean = value

private fun MutableState<Boolean>.isShowCariAkun(): Boolean = value

private fun MutableState<Boolean>.setShowCariAkun(value: Boolean) {
	this.value = value
}

private fun MutableState<Boolean>.isShowHistoryDialog(): Boolean = value

private fun MutableState<Boolean>.setShowHistoryDialog(value: Boolean) {
	this.value = value
}

private fun MutableState<Boolean>.isShowDateRangePicker(): Boolean = value

private fun MutableState<Boolean>.setShowDateRangePicker(value: Boolean) {
	this.value = value
}

private fun String.ignoreText() = Unit

@Composable
private fun CariAkunIconButton(showCariAkun: MutableState<Boolean>) {
	// The click only sets the flag to true; nothing in this button ever sets it back to false.
	CustomIconButton(
		icon = Icons.Default.Search,
		onClick = { showCariAkun.setShowCariAkun(true) },
		title = "Cari",
		contentDescription = "Cari akun sumber",
	)
}

// Strips the thousands separators before parsing; unparsable input becomes 0.
private fun KasMasukViewModel.onJumlahTextChange(text: String) {
	// For example "1.250.000" becomes "1250000" and then 1250000.0; an empty field yields 0.0
	// through the fallback.
	val digits = text.replace(".", "")
	onJumlahChange(digits.toDoubleOrNull() ?: 0.0)
}

private fun KasMasukViewModel.onKeteranganTextChange(text: String) {
	onKeteranganChange(text)
}

@Composable
private fun RowScope.SimpanTransaksiContent(state: KasMasukState) {
	// While a save is running, a 24.dp spinner replaces both the icon and the label.
	if (state.isSaving) {
		CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
	} else {
		// The icon carries no description because the "Simpan Transaksi" label beside it already
		// names the action.
		Icon(imageVector = Icons.Outlined.CheckCircle, contentDescription = null)
		Spacer(modifier = Modifier.width(8.dp))
		Text("Simpan Transaksi")
	}
}
