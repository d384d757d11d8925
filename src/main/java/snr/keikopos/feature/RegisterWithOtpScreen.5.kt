package snr.keikopos.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.global.CustomInput

class RegisterWithOtpScreen() : Screen {

    /** Promo code change. */
    private fun onPromoCodeChange(
        promoCode: MutableState<String>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        value: String
    ) {
        // Any edit clears the valid flag and the status message, so a code checked earlier never
        // stays marked valid after it changes.
        setPromoCode(promoCode, value)
        // Reset validation when user edits
        setPromoValid(promoValid, false)
        setPromoStatus(promoStatus, null)
    }

    /** Perusahaan nama change. */
    private fun onPerusahaanNamaChange(
        perusahaanNama: MutableState<String>,
        value: String
    ) {
        setPerusahaanNama(perusahaanNama, value)
    }

    /** Perusahaan slogan change. */
    private fun onPerusahaanSloganChange(
        perusahaanSlogan: MutableState<String>,
        value: String
    ) {
        setPerusahaanSlogan(perusahaanSlogan, value)
    }

    /** Perusahaan alamat change. */
    private fun onPerusahaanAlamatChange(
        perusahaanAlamat: MutableState<String>,
        value: String
    ) {
        setPerusahaanAlamat(perusahaanAlamat, value)
    }

    /** Perusahaan tlp change. */
    private fun onPerusahaanTlpChange(
        perusahaanTlp: MutableState<String>,
        value: String
    ) {
        setPerusahaanTlp(perusahaanTlp, value)
    }

    /** Tipe usaha dropdown toggle; the passed value is ignored. */
    private fun toggleTipeExpanded(tipeExp: MutableState<Boolean>, value: Boolean) {
        // Flips the current state rather than using the passed value, so each call inverts the
        // menu.
        setTipeExpanded(tipeExp, !isTipeExpanded(tipeExp))
    }

    /** Tipe usaha dropdown content. */
    @Composable
    private
    fun ExposedDropdownMenuBoxScope.TipeUsahaDropdown(
        tipeOpts: List<String>,
        tipeLbls: List<String>,
        perusahaanTipeUsaha: MutableState<String>,
        tipeExp: MutableState<Boolean>,
    ) {
        // The label comes from pairing each option with the label at the same index; zip drops
        // extras past the shorter list, and a value with no match falls back to "Ritel / Umum".
        val selectedLabel = tipeOpts
            .zip(tipeLbls)
            .find { it.first == getPerusahaanTipeUsaha(perusahaanTipeUsaha) }
            ?.second ?: "Ritel / Umum"
        // The field is read-only with a no-op change handler; the value changes only through a
        // menu item click.
        CustomInput(
            value = selectedLabel,
            onValueChange = {},
            label = "Tipe Usaha", placeholder = "Pilih tipe usaha",
            readOnly = true,
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(ExposedDropdownMenuAnchorType.PrimaryNotEditable),
            trailingIcon = {
                ExposedDropdownMenuDefaults.TrailingIcon(isTipeExpanded(tipeExp))
            },
        )
        ExposedDropdownMenu(
            expanded = isTipeExpanded(tipeExp),
            onDismissRequest = { setTipeExpanded(tipeExp, false) },
        ) {
            // Each item stores its option value, not its label, then closes the menu.
            tipeOpts.zip(tipeLbls).forEach { (value, label) ->
                DropdownMenuItem(
                    text = { Text(label) },
                    onClick = {
                        setPerusahaanTipeUsaha(perusahaanTipeUsaha, value)
                        setTipeExpanded(tipeExp, false)
                    },
                )
            }
        }
    }

    /** PKP switch change. */
    private fun onPKPChange(
        isPKP: MutableState<Boolean>,
        value: Boolean
    ) {
        setIsPKP(isPKP, value)
    }
}
