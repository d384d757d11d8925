/*
 * Edits the selling units of one item in a single composable. A form on top adds or updates a
 * unit, a list below shows the saved units with edit and delete actions, and a confirm dialog
 * guards deletion. All state lives in remembered variables. The local load, save and delete
 * functions go through the barang_multi_price DAO and reload the list afterwards, and notify sets
 * the toast colour before launching a snackbar. editId decides whether the form adds a new unit or
 * updates the one picked from the list.
 */
package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cancel
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import java.util.UUID
import kotlinx.coroutines.launch
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.DialogType
import snr.keikopos.global.LocalHeaderSection
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatInputNumber
import snr.keikopos.global.formatNumber
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BarangMultiPriceModel
import snr.keikopos.util.DateTimeUtils

/**
 * Selling units of one item (table barang_multi_price): satuan, isi (base units per satuan),
 * price for the whole satuan and an optional barcode. A blank price takes [hargaJualDasar] x isi.
 */
@Composable
fun BarangMultiPriceScreen(
    barangKode: String,
    hargaJualDasar: Double,
    onBack: () -> Unit
) {
    // Used only to launch snackbars, because showSnackbar suspends until the message is dismissed.
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    // The single snackbar host has one level, and notify sets it right before each message.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    // Holds the saved units of barangKode. It is also the source for the duplicate-satuan check in
    // save.
    var rows by remember { mutableStateOf<List<BarangMultiPriceModel>>(emptyList()) }
    // Null while adding. While editing it holds the row's id, and save reuses that id so the
    // upsert replaces the row.
    var editId by remember { mutableStateOf<String?>(null) }
    var formSatuan by remember { mutableStateOf("") }
    var formIsi by remember { mutableStateOf("") }
    var formHarga by remember { mutableStateOf("") }
    var formBarcode by remember { mutableStateOf("") }
    // Non-null while the delete confirmation for that row is open.
    var deleteTarget by remember { mutableStateOf<BarangMultiPriceModel?>(null) }

    // Remembered, so the DAO is fetched once for as long as this composable stays in composition.
    val dao = remember { DatabaseHelper.database.barangMultiPriceDao() }

    // On any error the list becomes empty and the message is printed, so the screen shows the
    // empty hint instead of failing.
    fun load() {
        rows = try {
            dao.selectByBarang(barangKode)
        } catch (e: Exception) {
            println("Error loading multi price: ${e.message}")
            emptyList()
        }
    }

    fun resetForm() {
        editId = null
        formSatuan = ""
        formIsi = ""
        formHarga = ""
        formBarcode = ""
    }

    fun notify(level: ToastLevel, message: String) {
        toastLevel = level
        scope.launch { snackbarHostState.showSnackbar(message) }
    }

    // Checks run in order, and the first failure stops with a warning: missing item kode, empty
    // satuan, isi not above 0, then a satuan that another row of this item already uses, compared
    // case-insensitively.
    fun save() {
        val satuan = formSatuan.trim()
        val isi = formIsi.toDoubleLocale()
        // A blank barcode is stored as null and skips the barcode lookup below.
        val barcode = formBarcode.trim().ifBlank { null }
        when {
            barangKode.isBlank() -> notify(ToastLevel.Warning, "Simpan barang terlebih dahulu")
            satuan.isEmpty() -> notify(ToastLevel.Warning, "Satuan harus diisi")
            isi <= 0.0 -> notify(ToastLevel.Warning, "Isi harus lebih dari 0")
            // The row being edited is left out of the check, so changing only the letter case of
            // its own satuan passes.
            rows.any { it.id != editId && it.satuan.equals(satuan, ignoreCase = true) } ->
                notify(ToastLevel.Warning, "Satuan '$satuan' sudah ada")
            else -> try {
                // A barcode may point at one selling unit only
                val dup = barcode?.let { dao.selectByBarcode(it) }?.firstOrNull { it.id != editId }
                // The warning names dup.kode, the item that already owns the barcode. That can be
                // this item (another of its units) or a different item.
                if (dup != null) {
                    notify(ToastLevel.Warning, "Barcode '$barcode' sudah dipakai ${dup.kode} (${dup.satuan.orEmpty()})")
                } else {
                    // A blank or non-positive price falls back to the base price times isi: base
                    // 5000 with isi 12 gives 60000. The harga field below stores the price per
                    // base unit, hargaGab / isi, so 55000 for isi 12 gives about 4583.33. isi
                    // above 0 was checked earlier, so the division always has a positive divisor.
                    val hargaGab = formHarga.toDoubleLocale().takeIf { it > 0.0 } ?: (hargaJualDasar * isi)
                    // With editId set, the same id is written back and that row is updated.
                    // Otherwise a fresh UUID adds a new row.
                    dao.upsert(
                        BarangMultiPriceModel(
                            id = editId ?: UUID.randomUUID().toString(),
                            kode = barangKode,
                            barcode = barcode,
                            satuan = satuan,
                            qty = isi,
                            harga = hargaGab / isi,
                            hargaGab = hargaGab,
                            postdate = DateTimeUtils.getCurrentDateTimeString()
                        )
                    )
                    // The message reads editId before resetForm clears it. Swapping these two
                    // lines would always report an addition.
                    notify(ToastLevel.Success, if (editId == null) "Satuan ditambahkan" else "Satuan diperbarui")
                    resetForm()
                    // Reloads so the list and the next duplicate-satuan check include the saved
                    // row.
                    load()
                }
            } catch (e: Exception) {
                notify(ToastLevel.Danger, "Gagal menyimpan: ${e.message}")
            }
        }
    }

    // If the deleted row is open in the form, the form is cleared so that a later save does not
    // write the row back under its old id.
    fun delete(row: BarangMultiPriceModel) {
        try {
            dao.deleteById(row.id)
            if (editId == row.id) resetForm()
            notify(ToastLevel.Success, "Satuan ${row.satuan.orEmpty()} dihapus")
            load()
        } catch (e: Exception) {
            notify(ToastLevel.Danger, "Gagal menghapus: ${e.message}")
        }
    }

    // Runs again whenever a different item kode is passed in.
    LaunchedEffect(barangKode) { load() }

    Box(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.fillMaxWidth()) {
            LocalHeaderSection(
                "Multi Harga",
                "$barangKode · harga dasar ${formatThousandSeparator(hargaJualDasar)} per satuan dasar",
                onBack
            )
            Column(
                modifier = Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    CustomInput(
                        value = formSatuan,
                        onValueChange = { formSatuan = it },
                        label = "Satuan *",
                        modifier = Modifier.weight(1f),
                        placeholder = "DUS, PAK, LUSIN ..."
                    )
                    CustomInput(
                        value = formIsi,
                        onValueChange = { formIsi = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
                        label = "Isi *",
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        textAlign = TextAlign.End,
                        placeholder = "Jumlah satuan dasar"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // isi is parsed again on each recomposition so the price placeholder can show
                    // the default price that save would use.
                    val isi = formIsi.toDoubleLocale()
                    // The price is for the whole satuan. Left blank, it becomes the placeholder
                    // value, base price times isi.
                    CustomInput(
                        value = formHarga,
                        onValueChange = { formHarga = it.filter { c -> c.isDigit() || c == ',' || c == '.' } },
                        label = "Harga per Satuan",
                        modifier = Modifier.weight(1f),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        visualTransformation = ThousandSeparatorTransformation(),
                        textAlign = TextAlign.End,
                        placeholder = if (isi > 0.0) formatThousandSeparator(hargaJualDasar * isi) else "Harga jual"
                    )
                    CustomInput(
                        value = formBarcode,
                        onValueChange = { formBarcode = it },
                        label = "Barcode",
                        modifier = Modifier.weight(1f),
                        placeholder = "Opsional"
                    )
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Label and icon follow editId: SIMPAN while adding, UPDATE while editing.
                    CustomButton(
                        text = if (editId == null) "SIMPAN" else "UPDATE",
                        onClick = { save() },
                        modifier = Modifier.weight(1f),
                        icon = if (editId == null) Icons.Outlined.CheckCircle else Icons.Default.Edit,
                        contentDescription = "Simpan satuan dan harga"
                    )
                    // Clears only the form and leaves saved rows untouched.
                    CustomButton(
                        text = "BATAL",
                        onClick = { resetForm() },
                        modifier = Modifier.weight(1f),
                        icon = Icons.Default.Cancel,
                        containerColor = MaterialTheme.colorScheme.error,
                        contentDescription = "Kosongkan form"
                    )
                }

                HorizontalDivider()
                if (rows.isEmpty()) {
                    Text(
                        "Belum ada multi harga untuk barang ini.",
                        modifier = Modifier.padding(8.dp),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().heightIn(max = 360.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        // Rows are keyed by id, so edits and deletes keep each row's identity in
                        // the lazy list.
                        items(rows, key = { it.id }) { row ->
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "${row.satuan.orEmpty()} (isi ${formatNumber(row.qty)})",
                                        fontWeight = FontWeight.Bold
                                    )
                                    // For a row without hargaGab, harga times qty is shown as the
                                    // whole-unit price.
                                    Text(
                                        "Harga ${formatThousandSeparator(row.hargaGab ?: ((row.harga ?: 0.0) * row.qty))}" +
                                            " · per satuan dasar ${formatThousandSeparator(row.harga ?: 0.0)}" +
                                            (row.barcode?.let { " · $it" } ?: ""),
                                        style = MaterialTheme.typography.bodySmall
                                    )
                                }
                                // Copies the row into the form and switches it to update mode. The
                                // price field gets the whole-unit price with the same fallback as
                                // the list line.
                                IconButton(onClick = {
                                    editId = row.id
                                    formSatuan = row.satuan.orEmpty()
                                    formIsi = formatInputNumber(row.qty)
                                    formHarga = formatInputNumber(row.hargaGab ?: ((row.harga ?: 0.0) * row.qty))
                                    formBarcode = row.barcode.orEmpty()
                                }) {
                                    Icon(Icons.Default.Edit, contentDescription = "Edit satuan")
                                }
                                IconButton(onClick = { deleteTarget = row }) {
                                    Icon(Icons.Default.Delete, contentDescription = "Hapus satuan")
                                }
                            }
                        }
                    }
                }
            }
        }

        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.align(Alignment.BottomCenter)
        ) { data ->
            CustomToastSnackbar(data, level = toastLevel)
        }
    }

    // The target is cleared before delete runs, so the dialog closes even if delete fails.
    deleteTarget?.let { row ->
        CustomDialog(
            title = "Hapus Satuan?",
            message = "Yakin ingin menghapus satuan ${row.satuan.orEmpty()}?",
            onConfirm = {
                deleteTarget = null
                delete(row)
            },
            onDismiss = { deleteTarget = null },
            confirmText = "HAPUS",
            buttonCount = 2,
            dialogType = DialogType.QUESTION
        )
    }
}
