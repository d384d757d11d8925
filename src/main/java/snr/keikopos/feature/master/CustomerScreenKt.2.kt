package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonCompactSwitch
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.global.DialogType
import snr.keikopos.global.ThousandSeparatorTransformation

/**
 * Form for creating or editing one customer. All state is hoisted into the MutableState
 * parameters, so changes made here are seen by the caller. showList decides the mode: with the
 * list, BATAL resets the form in place; without it, BATAL calls onBack.
 */
@Composable
private fun CustomerFormContent(
    showList: Boolean,
    isWideScreen: State<Boolean>,
    snackbarHostState: SnackbarHostState,
    focusNama: FocusRequester,
    focusAlamat: FocusRequester,
    focusSaldoAwal: FocusRequester,
    focusNPWP: FocusRequester,
    scope: CoroutineScope,
    saveCustomer: suspend () -> Unit,
    deleteCustomer: suspend () -> Unit,
    isEdit: MutableState<Boolean>,
    focusKode: FocusRequester,
    getAutoCode: suspend () -> Unit,
    checkExisting: suspend () -> Unit,
    customerItem: MutableState<Customer>,
    showListDialog: MutableState<Boolean>,
    showScanner: MutableState<Boolean>,
    focusRegion: FocusRequester,
    focusTelepon: FocusRequester,
    focusEmail: FocusRequester,
    showCustomerTypeSheet: MutableState<Boolean>,
    onBack: () -> Unit,
    isProcessing: MutableState<Boolean>,
    showDeleteConfirm: MutableState<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<Customer>>,
    toastLevel: MutableState<String>
) {
    // Standalone on a wide screen, the box fills only the width and wraps its height. In every
    // other case it takes all the space given.
    Box(
        modifier = if (isWideScreen.value && !showList) Modifier.fillMaxWidth() else Modifier.fillMaxSize()
    ) {
        // Only with the list does the row fill the space, so the form column and list can use
        // fillMaxHeight. Without it the row wraps the form.
        Row(
            modifier = if (showList) Modifier.fillMaxSize().padding(16.dp) else Modifier.padding(16.dp)
        ) {
            // Created outside the Column so the same scroll position is reused across
            // recompositions of the form.
            val scrollState = rememberScrollState()
            // On wide screens the form shares the row with the customer list
            Column(
                modifier = Modifier
                    .weight(if (isWideScreen.value && showList) 0.45f else 1f)
                    .then(if (showList) Modifier.fillMaxHeight() else Modifier.wrapContentHeight())
                    .verticalScroll(scrollState)
            ) {
                if (!showList) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "Tambah Customer Baru",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.primary
                        )
                    }
                    Spacer(Modifier.height(16.dp))
                } else {
                    Text(
                        text = if (isEdit.value) "Edit Customer" else "Tambah Customer Baru",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(bottom = 16.dp)
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.kode,
                        onValueChange = { customerItem.value = customerItem.value.copy(kode = it) },
                        label = "Kode",
                        modifier = Modifier
                            .weight(1f)
                            .focusRequester(focusKode)
                            .onKeyEvent {
                                // Reacts only on KeyDown, so one F2 press opens the list once
                                // rather than again on key up. Returning true consumes the F2 key
                                // so it goes no further.
                                if (it.type == KeyEventType.KeyDown && it.key == Key.F2) {
                                    showListDialog.value = true
                                    true
                                } else {
                                    false
                                }
                            },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = {
                            scope.launch {
                                // A blank code is filled with an automatic one, and a typed code
                                // is checked against existing customers. Focus moves to Nama only
                                // after that suspend call returns.
                                if (customerItem.value.kode.isBlank()) getAutoCode() else checkExisting()
                                focusNama.requestFocus()
                            }
                        }),
                        trailingIcon = {
                            Row {
                                IconButton(onClick = {
                                    scope.launch {
                                        // Replaces the code with an automatic one even if a code
                                        // was already typed.
                                        getAutoCode()
                                        focusNama.requestFocus()
                                    }
                                }) {
                                    Icon(Icons.Default.Refresh, contentDescription = "Kode otomatis")
                                }
                                IconButton(onClick = { showScanner.value = true }) {
                                    Icon(Icons.Default.QrCodeScanner, contentDescription = "Scan kode")
                                }
                                // Narrow screens get a button for the list dialog. On wide screens
                                // this button is hidden, and the list is shown beside the form
                                // only when showList is true.
                                if (!isWideScreen.value) {
                                    IconButton(onClick = { showListDialog.value = true }) {
                                        Icon(Icons.Default.List, contentDescription = "Daftar customer")
                                    }
                                }
                            }
                        },
                        hint = "Kode unik customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                CustomInput(
                    value = customerItem.value.nama,
                    onValueChange = { customerItem.value = customerItem.value.copy(nama = it) },
                    label = "Nama Customer",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNama),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusAlamat.requestFocus() }),
                    hint = "Nama lengkap customer"
                )
                Spacer(Modifier.height(8.dp))

                CustomInput(
                    value = customerItem.value.alamat ?: "",
                    onValueChange = { customerItem.value = customerItem.value.copy(alamat = it) },
                    label = "Alamat",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusRegion.requestFocus() }),
                    hint = "Alamat lengkap customer"
                )
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.region ?: "",
                        onValueChange = { customerItem.value = customerItem.value.copy(region = it) },
                        label = "Region",
                        modifier = Modifier.weight(1f).focusRequester(focusRegion),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusTelepon.requestFocus() }),
                        hint = "Wilayah atau region customer"
                    )
                    CustomInput(
                        value = customerItem.value.telepon ?: "",
                        onValueChange = { customerItem.value = customerItem.value.copy(telepon = it) },
                        label = "Telepon",
                        modifier = Modifier.weight(1f).focusRequester(focusTelepon),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusEmail.requestFocus() }),
                        textAlign = TextAlign.End,
                        hint = "Nomor telepon customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    CustomInput(
                        value = customerItem.value.email ?: "",
                        onValueChange = { customerItem.value = customerItem.value.copy(email = it) },
                        label = "Email",
                        modifier = Modifier.weight(1f).focusRequester(focusEmail),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email, imeAction = ImeAction.Next),
                        keyboardActions = KeyboardActions(onNext = { focusSaldoAwal.requestFocus() }),
                        hint = "Alamat email customer"
                    )

                    // Kept per composition of this row and empty until loadCustomerTypes returns.
                    // With the Unit key, the load runs once each time this field enters
                    // composition, not on every recomposition.
                    val tipeOptions = remember { mutableStateOf(emptyList<String>()) }
                    LaunchedEffect(Unit) {
                        tipeOptions.value = loadCustomerTypes()
                    }

                    CustomExposedDropdown(
                        value = customerItem.value.tipeHarga ?: "",
                        label = "Tipe Harga",
                        options = tipeOptions.value,
                        onOptionSelected = { customerItem.value = customerItem.value.copy(tipeHarga = it) },
                        modifier = Modifier.weight(1f),
                        hint = "Pilih tipe harga untuk customer"
                    )

                    CustomOutlinedButton(
                        text = "Kelola Tipe",
                        onClick = { showCustomerTypeSheet.value = true },
                        modifier = Modifier.padding(top = 8.dp),
                        icon = Icons.Default.Edit,
                        color = MaterialTheme.colorScheme.primary,
                        contentDescription = "Kelola tipe customer"
                    )
                }
                Spacer(Modifier.height(8.dp))

                // Null and 0.0 both show as an empty field, so typing "0" stores 0.0 and the field
                // clears.
                CustomInput(
                    value = if (customerItem.value.saldoAwal != null && customerItem.value.saldoAwal != 0.0) {
                        // Non-null by the check above. toLong drops any fraction, so 1500.75 is
                        // shown as "1500".
                        customerItem.value.saldoAwal!!.toLong().toString()
                    } else {
                        ""
                    },
                    onValueChange = { customerItem.value = customerItem.value.copy(saldoAwal = it.toDoubleOrNull()) },
                    label = "Saldo Awal",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusSaldoAwal),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number, imeAction = ImeAction.Next),
                    keyboardActions = KeyboardActions(onNext = { focusNPWP.requestFocus() }),
                    visualTransformation = ThousandSeparatorTransformation(),
                    textAlign = TextAlign.End,
                    hint = "Saldo awal pembukaan rekening customer"
                )
                Spacer(Modifier.height(8.dp))

                CustomInput(
                    value = customerItem.value.npwp ?: "",
                    onValueChange = { customerItem.value = customerItem.value.copy(npwp = it) },
                    label = "NPWP",
                    modifier = Modifier.fillMaxWidth().focusRequester(focusNPWP),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { scope.launch { saveCustomer() } }),
                    hint = "Nomor Pokok Wajib Pajak customer"
                )
                Spacer(Modifier.height(8.dp))

                CommonCompactSwitch(
                    checked = customerItem.value.nonPoint == 1,
                    onCheckedChange = { customerItem.value = customerItem.value.copy(nonPoint = if (it) 1 else 0) },
                    label = "Non Point",
                    description = "Pelanggan ini tidak mendapat poin dari transaksi"
                )
                Spacer(Modifier.height(24.dp))

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // The label and icon follow isEdit. The same saveCustomer is called for insert
                    // and update.
                    CustomButton(
                        text = if (isEdit.value) "UPDATE" else "SIMPAN",
                        onClick = { scope.launch { saveCustomer() } },
                        modifier = Modifier.weight(1f),
                        icon = if (isEdit.value) Icons.Default.Edit else Icons.Outlined.CheckCircle,
                        isLoading = isProcessing.value,
                        contentDescription = "Simpan data customer ke database"
                    )
                    CustomButton(
                        text = "BATAL",
                        onClick = {
                            if (showList) {
                                customerItem.value = Customer()
                                isEdit.value = false
                                focusKode.requestFocus()
                            } else {
                                onBack()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        enabled = !isProcessing.value,
                        color = MaterialTheme.colorScheme.error,
                        contentDescription = "Batalkan dan reset form"
                    )
                }

                // Delete is offered only in edit mode. It opens a confirmation instead of deleting
                // right away.
                if (isEdit.value) {
                    Spacer(Modifier.height(8.dp))
                    CustomButton(
                        text = "HAPUS",
                        onClick = { showDeleteConfirm.value = true },
                        modifier = Modifier.fillMaxWidth(),
                        icon = Icons.Default.Delete,
                        isLoading = isProcessing.value,
                        color = MaterialTheme.colorScheme.error,
                        contentDescription = "Hapus data customer dari database"
                    )
                }

                if (showDeleteConfirm.value) {
                    CustomDialog(
                        title = "Hapus Customer?",
                        message = "Yakin ingin menghapus customer ini?",
                        onConfirm = {
                            scope.launch { deleteCustomer() }
                            showDeleteConfirm.value = false
                        },
                        onDismiss = { showDeleteConfirm.value = false },
                        confirmText = "HAPUS",
                        dismissText = "BATAL",
                        buttonCount = 2,
                        type = DialogType.QUESTION
                    )
                }
            }

            // Shown only on wide screens in list mode. It takes the remaining 0.55 weight beside
            // the form's 0.45, with a 32dp gap between them.
            if (isWideScreen.value && showList) {
                Spacer(Modifier.width(32.dp))
                CustomerListSection(
                    isWideScreen,
                    searchText,
                    filteredCustomer,
                    customerItem,
                    isEdit,
                    showListDialog,
                    Modifier.weight(0.55f).fillMaxHeight()
                )
            }
        }

        // Drawn over the bottom of the Box, on top of the form and list.
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)
        ) { data ->
            Snackbar(
                snackbarData = data,
                containerColor = if (toastLevel.value == "error") {
                    MaterialTheme.colorScheme.error
                } else {
                    MaterialTheme.colorScheme.inverseSurface
                }
            )
        }
    }
}
