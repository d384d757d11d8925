package snr.keikopos.feature.transaksi.biaya_operasional

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.datetime.LocalDate
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.db.entities.BiayaOperasionalEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomExposedDropdown
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ThousandSeparatorTransformation
import snr.keikopos.global.ToastLevel
import snr.keikopos.global.formatCurrency
import snr.keikopos.global.formatDateTimeString
import snr.keikopos.global.toDoubleLocale
import snr.keikopos.models.BiayaModel
import snr.keikopos.util.BackHandler
import snr.keikopos.util.DateTimeUtils
import snr.keikopos.util.IdGenerator
import snr.keikopos.util.TransactionType
import java.util.UUID

/**
 * Biaya operasional: tanggal, jenis biaya (master Biaya), jumlah dan keterangan. Jurnalnya
 * (Debit akun biaya, Kredit Kas) dibuat oleh Proses Jurnal dari baris yang disimpan di sini.
 */
@Composable
fun BiayaOperasionalScreen(onBack: () -> Unit) {
    val switcher = LocalRepositorySwitcher.current
    val sessionManager = LocalSessionManager.current
    val dao = remember(switcher) { switcher.db.biayaOperasionalDao() }
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }

    var biayaList by remember { mutableStateOf<List<BiayaModel>>(emptyList()) }
    var tanggal by remember { mutableStateOf(DateTimeUtils.getCurrentDateTimeString().take(10)) }
    var selectedBiaya by remember { mutableStateOf<BiayaModel?>(null) }
    var jumlah by remember { mutableStateOf("") }
    var keterangan by remember { mutableStateOf("") }
    var isSaving by remember { mutableStateOf(false) }
    var deleteTarget by remember { mutableStateOf<BiayaOperasionalEntity?>(null) }
    val rows by remember(dao) { dao.selectAll().flowOn(Dispatchers.IO) }.collectAsState(initial = emptyList())

    fun toast(message: String, level: ToastLevel) {
        toastLevel = level
        scope.launch {
            snackbarHostState.currentSnackbarData?.dismiss()
            snackbarHostState.showSnackbar(message)
        }
    }

    LaunchedEffect(Unit) {
        biayaList = try {
            withContext(Dispatchers.IO) { switcher.biayaRepository.getBiayaList() }
        } catch (e: Exception) {
            toast("Gagal memuat master biaya: ${e.message}", ToastLevel.Danger)
            emptyList()
        }
    }

    BackHandler(onBack = onBack)

    val save: () -> Unit = save@{
        val biaya = selectedBiaya
        val nilai = jumlah.toDoubleLocale()
        val tgl = runCatching { LocalDate.parse(tanggal.trim()) }.getOrNull()
        when {
            tgl == null -> { toast("Tanggal tidak valid (format yyyy-MM-dd)", ToastLevel.Warning); return@save }
            biaya == null -> { toast("Pilih jenis biaya", ToastLevel.Warning); return@save }
            nilai <= 0.0 -> { toast("Jumlah harus lebih dari 0", ToastLevel.Warning); return@save }
        }
        isSaving = true
        scope.launch {
            try {
                val noTrx = saveBiayaOperasional(
                    dao = dao,
                    tanggal = tgl.toString(),
                    biaya = biaya!!,
                    jumlah = nilai,
                    keterangan = keterangan.trim(),
                    userId = sessionManager.userId
                )
                jumlah = ""
                keterangan = ""
                toast("Biaya $noTrx disimpan", ToastLevel.Success)
            } catch (e: Exception) {
                toast("Gagal menyimpan biaya: ${e.message}", ToastLevel.Danger)
            } finally {
                isSaving = false
            }
        }
    }

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar(
                title = "Biaya Operasional",
                subtitle = "Catat pengeluaran rutin operasional",
                onBack = onBack
            )

            val form: @Composable (Modifier) -> Unit = { modifier ->
                Card(modifier) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        CustomInput(
                            value = tanggal,
                            onValueChange = { tanggal = it },
                            label = "Tanggal (yyyy-MM-dd)",
                            modifier = Modifier.fillMaxWidth()
                        )
                        CustomExposedDropdown(
                            value = selectedBiaya?.kode ?: "",
                            onValueChange = { kode -> selectedBiaya = biayaList.firstOrNull { it.kode == kode } },
                            options = biayaList.map { "${it.kode} - ${it.nama ?: ""}" },
                            optionValues = biayaList.map { it.kode },
                            label = "Jenis Biaya",
                            modifier = Modifier.fillMaxWidth(),
                            searchable = true
                        )
                        if (biayaList.isEmpty()) {
                            Text(
                                "Belum ada jenis biaya. Tambahkan di Master > Biaya.",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.error
                            )
                        }
                        CustomInput(
                            value = jumlah,
                            onValueChange = { v -> jumlah = v.filter { it.isDigit() || it == ',' } },
                            label = "Jumlah",
                            modifier = Modifier.fillMaxWidth(),
                            textAlign = TextAlign.End,
                            visualTransformation = ThousandSeparatorTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                        )
                        CustomInput(
                            value = keterangan,
                            onValueChange = { keterangan = it },
                            label = "Keterangan",
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = false
                        )
                        Button(onClick = save, enabled = !isSaving, modifier = Modifier.fillMaxWidth()) {
                            Icon(Icons.Default.Save, contentDescription = null)
                            Text(if (isSaving) "Menyimpan..." else "Simpan", Modifier.padding(start = 8.dp))
                        }
                    }
                }
            }

            val list: @Composable (Modifier) -> Unit = { modifier ->
                Card(modifier) {
                    Column(Modifier.padding(16.dp)) {
                        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text("Riwayat Biaya", Modifier.weight(1f), style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                            Text("Total: ${formatCurrency(rows.sumOf { it.jumlah ?: 0.0 })}", fontWeight = FontWeight.Bold)
                        }
                        HorizontalDivider(Modifier.padding(vertical = 8.dp))
                        if (rows.isEmpty()) {
                            Text("Belum ada biaya operasional", style = MaterialTheme.typography.bodyMedium)
                        }
                        LazyColumn(Modifier.weight(1f)) {
                            items(rows.asReversed(), key = { it.id }) { row ->
                                BiayaOperasionalRow(row, onDelete = { deleteTarget = row })
                                HorizontalDivider()
                            }
                        }
                    }
                }
            }

            if (AppState.isWideScreen()) {
                Row(
                    Modifier.weight(1f).fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(16.dp)
                ) {
                    form(Modifier.weight(1f))
                    list(Modifier.weight(1.5f).fillMaxSize())
                }
            } else {
                Column(
                    Modifier.weight(1f).fillMaxWidth().padding(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    form(Modifier.fillMaxWidth())
                    list(Modifier.weight(1f).fillMaxWidth())
                }
            }
        }

        deleteTarget?.let { target ->
            AlertDialog(
                onDismissRequest = { deleteTarget = null },
                title = { Text("Hapus Biaya") },
                text = { Text("Hapus ${target.noTrx} (${target.namaBiaya ?: ""}, ${formatCurrency(target.jumlah ?: 0.0)})?") },
                confirmButton = {
                    TextButton(onClick = {
                        deleteTarget = null
                        scope.launch {
                            try {
                                withContext(Dispatchers.IO) { dao.softDelete(target.id) }
                                toast("Biaya ${target.noTrx} dihapus", ToastLevel.Success)
                            } catch (e: Exception) {
                                toast("Gagal menghapus: ${e.message}", ToastLevel.Danger)
                            }
                        }
                    }) { Text("Hapus") }
                },
                dismissButton = { TextButton(onClick = { deleteTarget = null }) { Text("Batal") } }
            )
        }

        SnackbarHost(snackbarHostState, Modifier.align(Alignment.BottomCenter)) { data ->
            CustomToastSnackbar(data = data, level = toastLevel)
        }
    }
}

@Composable
private fun BiayaOperasionalRow(row: BiayaOperasionalEntity, onDelete: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(row.namaBiaya ?: row.kodeBiaya ?: "-", fontWeight = FontWeight.SemiBold)
            Text(
                "${row.noTrx} · ${formatDateTimeString(row.tanggal)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
            if (!row.keterangan.isNullOrBlank()) {
                Text(row.keterangan, style = MaterialTheme.typography.bodySmall)
            }
        }
        Text(formatCurrency(row.jumlah ?: 0.0), fontWeight = FontWeight.Bold)
        IconButton(onClick = onDelete) {
            Icon(Icons.Default.Delete, contentDescription = "Hapus", tint = MaterialTheme.colorScheme.error)
        }
    }
}

/** Writes one operating cost dated [tanggal] (yyyy-MM-dd, at the current time); returns its noTrx. */
internal suspend fun saveBiayaOperasional(
    dao: snr.keikopos.db.dao.BiayaOperasionalDao,
    tanggal: String,
    biaya: BiayaModel,
    jumlah: Double,
    keterangan: String,
    userId: String?
): String = withContext(Dispatchers.IO) {
    require(jumlah > 0.0) { "Jumlah harus lebih dari 0" }
    val noTrx = IdGenerator.generateTrxNo(TransactionType.BIAYA_OPERASIONAL)
    val jam = DateTimeUtils.getCurrentDateTimeString().substring(11)
    dao.upsert(
        BiayaOperasionalEntity(
            id = UUID.randomUUID().toString(),
            noTrx = noTrx,
            tanggal = "$tanggal $jam",
            kodeBiaya = biaya.kode,
            namaBiaya = biaya.nama ?: biaya.kode,
            keterangan = keterangan,
            jumlah = jumlah,
            userId = userId
        )
    )
    noTrx
}
