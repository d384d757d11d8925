/*
 * Composable screen for recording table reservations. It loads every reservation from the
 * reservation DAO once, keeps the list in a local MutableState, and shows a toggleable form whose
 * fields each live in their own remembered state. Saving builds a ReservasiEntity with a random
 * UUID and hands it, together with the list state, to addReservasi. It then clears most fields and
 * hides the form. The header count and the list both drop entries whose status is SELESAI or
 * DIBATALKAN, so the number shown matches the rows shown.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material3.Icon
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.entities.ReservasiEntity
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.util.BackHandler

/**
 * ReservasiScreen: layar pencatatan reservasi pelanggan untuk meja.
 * Layar ini memungkinkan pencatatan reservasi dengan informasi nama, nomor HP, tanggal, jam,
 * jumlah orang, nomor meja, dan keterangan.
 *
 * Fitur utama:
 * - Menambah reservasi baru dengan form input data
 * - Menampilkan daftar reservasi yang belum selesai atau dibatalkan
 *
 * @param onBack Callback ketika pengguna menekan tombol kembali.
 */
@Composable
fun ReservasiScreen(
    onBack: () -> Unit
) {
    // Sends back events to the same onBack callback that the top bar's back action receives, so
    // both exits behave identically.
    BackHandler { onBack() }

    // Decides the width of the main column: 60% of the screen when wide, full width otherwise.
    val isWideScreen by AppState.isWideScreenState()

    // The same host instance is passed to the SnackbarHost at the end of the layout, which is
    // where any notifications appear.
    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    // Daftar reservasi disimpan di state lokal layar
    val listReservasiState = remember { mutableStateOf(emptyList<ReservasiEntity>()) }
    // The delegated var and listReservasiState are one state object. Reading listReservasi here
    // makes the screen recompose when it changes, while the state object itself is what gets
    // passed to addReservasi and to each row.
    var listReservasi by listReservasiState
    // Keyed on Unit, so the load runs once when the screen enters composition and is not repeated
    // on recomposition. Any later change to the list has to come through the state object rather
    // than a reload.
    LaunchedEffect(Unit) { listReservasi = DatabaseHelper.database.reservasiDao().selectAll() }

    // State formulir tambah reservasi baru
    var showForm by remember { mutableStateOf(false) }
    var formNama by remember { mutableStateOf("") }
    var formNoHP by remember { mutableStateOf("") }
    var formTanggal by remember { mutableStateOf(SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())) }
    var formJam by remember { mutableStateOf("18:00") }
    // The guest count is held as text for the input field and only converted to a number when
    // saving.
    var formJumlahOrang by remember { mutableStateOf("2") }
    var formNoMeja by remember { mutableStateOf("") }
    var formKeterangan by remember { mutableStateOf("") }

    CommonGradientBackground(
        modifier = Modifier.fillMaxSize()
    ){
        // Konten utama: kolom dengan lebar 60% (layar lebar) atau lebar penuh
        Column(modifier = Modifier.then(if (isWideScreen) Modifier.fillMaxWidth(0.6f) else Modifier.fillMaxWidth())) {
            // Header judul dengan jumlah reservasi sebagai subtitle
            CommonTopAppBar(
                title = "Reservasi Meja",
                subtitle = "${listReservasi.count { it.status != "SELESAI" && it.status != "DIBATALKAN" }} reservasi aktif",
                onBack = onBack,
                icon = { Icon(Icons.Default.DateRange, contentDescription = null) },
                actions = ComposableSingletonsReservasiScreen.`lambda$-1518007336`
            )

            // Button tambah reservasi baru (toggle visibilitas form)
            CustomButton(
                text = "TAMBAH RESERVASI",
                onClick = { showForm = !showForm },
                modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd)
            )

            // The form is composed only while showForm is true. Its field values survive hiding
            // and reopening because they are remembered at screen level, not inside this block.
            if (showForm) {
                Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                CommonSurfaceCard(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = CommonUiDimens.spacingMd)) {
                    Column(modifier = Modifier.padding(CommonUiDimens.spacingMd)) {
                        CustomInput(value = formNama, onValueChange = { formNama = it }, label = "Nama", modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(4.dp))
                        CustomInput(value = formNoHP, onValueChange = { formNoHP = it }, label = "No. HP", modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            CustomInput(value = formTanggal, onValueChange = { formTanggal = it }, label = "Tanggal", modifier = Modifier.weight(1f))
                            CustomInput(value = formJam, onValueChange = { formJam = it }, label = "Jam", modifier = Modifier.weight(1f))
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Non-digits are stripped on every keystroke, so typing "3a5" leaves
                            // "35". Clearing the field leaves an empty string, which the save step
                            // handles.
                            CustomInput(value = formJumlahOrang, onValueChange = { formJumlahOrang = it.filter { c -> c.isDigit() } }, label = "Jml Orang", modifier = Modifier.weight(1f))
                            CustomInput(value = formNoMeja, onValueChange = { formNoMeja = it }, label = "No. Meja", modifier = Modifier.weight(1f))
                        }
                        Spacer(modifier = Modifier.height(4.dp))
                        CustomInput(value = formKeterangan, onValueChange = { formKeterangan = it }, label = "Keterangan", modifier = Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
                        CustomButton(
                            text = "SIMPAN",
                            onClick = {
                                if (formNama.isNotBlank()) {
                                    // Runs only when the name is not blank; otherwise the click
                                    // does nothing and shows no message. The guest count falls
                                    // back to 1 when the text does not parse. An empty field gives
                                    // 1, "12" gives 12, and a value too large for Int, such as
                                    // "99999999999", also gives 1.
                                    addReservasi(listReservasiState, ReservasiEntity(
                                        UUID.randomUUID().toString(),
                                        formNama,
                                        formNoHP,
                                        formTanggal,
                                        formJam,
                                        formJumlahOrang.toIntOrNull() ?: 1,
                                        formNoMeja,
                                        formKeterangan
                                    ))
                                    // Clears name, phone, table and note, and restores the guest
                                    // count to "2", ready for the next entry.
                                    formNama = ""; formNoHP = ""; formJumlahOrang = "2"; formNoMeja = ""; formKeterangan = ""
                                    showForm = false
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                    }
                }
            }

            Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))

            // Daftar reservasi aktif dalam bentuk kolom yang bisa di-scroll
            LazyColumn(
                modifier = Modifier
                    .weight(1f)
                    .padding(horizontal = CommonUiDimens.spacingMd)){
                // Uses the same status filter as the header count. Each row receives the shared
                // list state rather than a copy of the list. Rows are keyed by position because no
                // key is supplied.
                items(listReservasi.filter { it.status != "SELESAI" && it.status != "DIBATALKAN" }) { reservasi ->
                    ReservasiItemContent(res = reservasi, listReservasi = listReservasiState)
                }
            }
        }
        // Host snackbar untuk notifikasi
        SnackbarHost(
            hostState = snackbarHostState,
            modifier = Modifier.padding(CommonUiDimens.spacingMd),
            snackbar = ComposableSingletonsReservasiScreen.`lambda$-635417910`
        )
    }
}
