package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FlashAuto
import androidx.compose.material.icons.filled.QrCode
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarData
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.AppState
import snr.keikopos.global.CustomIconButton
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.toProperCase
import snr.keikopos.models.CustomerModel

@Composable
private fun CustomerActionButtons(
    scope: CoroutineScope,
    getAutoCode: suspend () -> Unit,
    showScanner: MutableState<Boolean>,
    isWideScreen: State<Boolean>,
    showListDialog: MutableState<Boolean>,
    focusNama: FocusRequester
) {
    Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        CustomIconButton(
            Icons.Default.QrCode,
            { showScanner.value = true },
            contentDescription = "Scan barcode",
            contentDescriptionExtended = "Scan barcode pelanggan"
        )
        // On narrow screens the customer list is opened as a dialog instead of a side panel
        if (!isWideScreen.value) CustomIconButton(
            Icons.Default.Search,
            { showListDialog.value = true },
            tint = MaterialTheme.colorScheme.primary,
            contentDescription = "Cari",
            contentDescriptionExtended = "Cari pelanggan"
        )
        CustomIconButton(
            Icons.Default.FlashAuto,
            {
                // The launch runs these in order, so focus moves to the name field only after
                // getAutoCode has finished.
                scope.launch {
                    getAutoCode()
                    focusNama.requestFocus()
                }
            },
            tint = MaterialTheme.colorScheme.tertiary,
            contentDescription = "Auto",
            contentDescriptionExtended = "Generate kode customer secara otomatis"
        )
    }
}

/**
 * The keyboard action on each field moves focus down a fixed chain: nama, alamat, region, telepon,
 * email, saldo awal, NPWP, and then the NPWP action saves.
 */
private fun KeyboardActionScope.moveFocusFromNama(focusAlamat: FocusRequester) {
    focusAlamat.requestFocus()
}

private fun updateNama(customerItem: MutableState<CustomerModel>, input: String) {
    // Proper case is applied on every edit, and only for nama, alamat and region. Telepon, email,
    // NPWP and keterangan are stored exactly as typed.
    customerItem.value = customerItem.value.copy(nama = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromAlamat(focusRegion: FocusRequester) {
    focusRegion.requestFocus()
}

private fun updateAlamat(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(alamat = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromRegion(focusTelepon: FocusRequester) {
    focusTelepon.requestFocus()
}

private fun updateRegion(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(region = input.toProperCase())
}

private fun KeyboardActionScope.moveFocusFromTelepon(focusEmail: FocusRequester) {
    focusEmail.requestFocus()
}

private fun updateTelepon(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(telepon = input)
}

private fun KeyboardActionScope.moveFocusFromEmail(focusSaldoAwal: FocusRequester) {
    focusSaldoAwal.requestFocus()
}

private fun updateEmail(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(email = input)
}

private fun updateKeterangan(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(keterangan = input)
}

private fun KeyboardActionScope.moveFocusFromSaldoAwal(focusNPWP: FocusRequester) {
    focusNPWP.requestFocus()
}

private fun updateSaldoAwal(customerItem: MutableState<CustomerModel>, input: String) {
    // Thousands separators are stripped; unparsable input becomes 0
    val raw = input.replace(".", "")
    // For example, "1.250.000" becomes "1250000" and is stored as 1250000.0.
    customerItem.value = customerItem.value.copy(saldoAwal = raw.toDoubleOrNull() ?: 0.0)
}

private fun KeyboardActionScope.submitFromNpwp(scope: CoroutineScope, saveCustomer: suspend () -> Unit) {
    // The save runs in the caller's scope, so the keyboard action returns before saving finishes.
    scope.launch { saveCustomer() }
}

private fun updateNPWP(customerItem: MutableState<CustomerModel>, input: String) {
    customerItem.value = customerItem.value.copy(npwp = input)
}

private fun updateIsMember(customerItem: MutableState<CustomerModel>, checked: Boolean) {
    // Membership is stored as 1 or 0 rather than as a Boolean.
    customerItem.value = customerItem.value.copy(isMember = if (checked) 1 else 0)
}

// With the list shown, back resets the form to a new customer instead of leaving the screen
private fun handleBack(
    showList: Boolean,
    focusKode: FocusRequester,
    onBack: () -> Unit,
    isEdit: MutableState<Boolean>,
    customerItem: MutableState<CustomerModel>
) {
    if (showList) {
        isEdit.value = false
        // The form is replaced with a blank model whose three required strings are empty.
        customerItem.value = CustomerModel("", "", "")
        // Focus returns to the code field only when a hardware keyboard is present. Otherwise no
        // field is focused after the reset.
        if (AppState.isHardwareKeyboardAvailable()) {
            focusKode.requestFocus()
        }
    } else {
        onBack()
    }
}

@Composable
private fun CustomerSnackbar(toastLevel: MutableState<ToastLevel>, data: SnackbarData) {
    // The level is read when the snackbar is composed, so its style follows the current level, not
    // the level at the time it was shown.
    CustomToastSnackbar(data, toastLevel.value)
}
