/*
 * Renders a seven-field entry form whose text lives in MutableState<String> objects passed in by
 * the caller, so every edit is written back to state the caller owns. Each field is bound to one
 * FocusRequester. The first six fields catch an Enter or NumPadEnter key-down before the field
 * sees it, then move focus one step along a fixed chain: nama, alamat, telepon, bank, no.
 * rekening, nama rekening, keterangan. The keterangan field has no key handler, so the chain ends
 * there.
 */
package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput

/**
 * Form input data expedisi; Enter pindah fokus ke field berikutnya
 */
@Composable
internal fun ExpedisiFormContent(
        namaDelegate: MutableState<String>,
        focusNama: FocusRequester,
        alamatDelegate: MutableState<String>,
        focusAlamat: FocusRequester,
        teleponDelegate: MutableState<String>,
        focusTelepon: FocusRequester,
        bankDelegate: MutableState<String>,
        focusBank: FocusRequester,
        noRekeningDelegate: MutableState<String>,
        focusNoRekening: FocusRequester,
        namaRekeningDelegate: MutableState<String>,
        focusNamaRekening: FocusRequester,
        keteranganDelegate: MutableState<String>,
        focusKeterangan: FocusRequester
) {
    // States for company info
    var namaExpedisi by namaDelegate

    // Additional states for company details - separate states untuk setiap field
    var alamatExpedisi by alamatDelegate
    // Each local var is a property delegate over the caller's MutableState. Reading it reads the
    // shared state, and the assignment in onValueChange writes to it, so the caller gets every
    // keystroke without a separate callback.
    var teleponExpedisi by teleponDelegate
    var bankName by bankDelegate
    var noRekening by noRekeningDelegate
    var namaRekening by namaRekeningDelegate
    // deskripsi has a different name but is the same keteranganDelegate state that the Keterangan
    // field displays and edits.
    var deskripsi by keteranganDelegate

    // Form content
    Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
    ) {
        // Company name input
        CustomInput(
                value = namaExpedisi,
                onValueChange = { namaExpedisi = it },
                placeholder = "Nama Expedisi*",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNama).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Only a KeyDown of either Enter key gets here; the KeyUp and
                                    // all other keys return false and go on to the field. The
                                    // lambda is remembered with no keys, so it keeps the
                                    // focusAlamat from the first composition, and the requesters
                                    // passed in are expected to stay the same across
                                    // recompositions.
                                    focusAlamat.requestFocus()
                                    // Returning true consumes the press, so the name field itself
                                    // never receives the Enter.
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Nama perusahaan expedisi"
        )
        // focusAlamat is attached to this field, and it is the target of the name field's Enter
        // handler; removing or reordering it breaks the previous field's jump.
        CustomInput(
                value = alamatExpedisi,
                onValueChange = { alamatExpedisi = it },
                placeholder = "Alamat",
                modifier = Modifier.fillMaxWidth().focusRequester(focusAlamat).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Enter in the address field goes to the phone field, which is
                                    // the next link in the chain.
                                    focusTelepon.requestFocus()
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Alamat expedisi"
        )
        // Each middle field handles only the jump out of itself, while the previous field's
        // handler sets the jump in.
        CustomInput(
                value = teleponExpedisi,
                onValueChange = { teleponExpedisi = it },
                placeholder = "Telepon",
                modifier = Modifier.fillMaxWidth().focusRequester(focusTelepon).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Enter moves from phone to bank.
                                    focusBank.requestFocus()
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Nomor telepon"
        )
        // The bank field receives focus from the phone field's handler and passes it on to the
        // account number.
        CustomInput(
                value = bankName,
                onValueChange = { bankName = it },
                placeholder = "Bank",
                modifier = Modifier.fillMaxWidth().focusRequester(focusBank).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Enter moves from bank to account number.
                                    focusNoRekening.requestFocus()
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Nama bank"
        )
        // The account number is held as a plain String with no filtering here, so any characters
        // typed stay in the caller's state.
        CustomInput(
                value = noRekening,
                onValueChange = { noRekening = it },
                placeholder = "No. Rekening",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNoRekening).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Enter moves from account number to account holder name.
                                    focusNamaRekening.requestFocus()
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Nomor rekening"
        )
        // This is the last field that redirects Enter; its target, focusKeterangan, must stay
        // attached to the final field.
        CustomInput(
                value = namaRekening,
                onValueChange = { namaRekening = it },
                placeholder = "Nama Rekening",
                modifier = Modifier.fillMaxWidth().focusRequester(focusNamaRekening).onPreviewKeyEvent(
                        remember {
                            { event: KeyEvent ->
                                if (event.type == KeyEventType.KeyDown &&
                                                (event.key == Key.Enter || event.key == Key.NumPadEnter)
                                ) {
                                    // Enter moves to the keterangan field, where the chain ends.
                                    focusKeterangan.requestFocus()
                                    true
                                } else false
                            }
                        }
                ),
                contentDescription = "Nama pemilik rekening"
        )
        // With no onPreviewKeyEvent on this field, Enter is not intercepted here and is left to
        // CustomInput's own handling, and focus does not move on.
        CustomInput(
                value = deskripsi,
                onValueChange = { deskripsi = it },
                placeholder = "Keterangan",
                modifier = Modifier.fillMaxWidth().focusRequester(focusKeterangan),
                contentDescription = "Keterangan tambahan"
        )
    }
}
