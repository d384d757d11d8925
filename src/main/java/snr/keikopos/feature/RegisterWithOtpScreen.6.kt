package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.repository.AuthRepository

/**
 * The opt-in is needed for ExposedDropdownMenuBox, which is still experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
class RegisterWithOtpScreen : Screen {

    @Composable
    private fun PromoAndCompanyForm(
        scope: CoroutineScope,
        authRepository: AuthRepository,
        promoCode: MutableState<String>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        promoSoftwareName: MutableState<String>,
        perusahaanNama: MutableState<String>,
        perusahaanSlogan: MutableState<String>,
        perusahaanAlamat: MutableState<String>,
        perusahaanTlp: MutableState<String>,
        perusahaanTipeUsaha: MutableState<String>,
        isPKP: MutableState<Boolean>,
        modifier: Modifier,
    ) {
        Column(modifier = modifier) {
            Text("Informasi Perusahaan", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))

            // Promo Code
            Text("Kode Promo (opsional)", fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The input is disabled while busy so the code cannot change under a running
                // check.
                CustomInput(promoCodeValue(promoCode), { onPromoCodeChange(promoCode, promoValid, promoStatus, it) }, "Kode Aktivasi Salesoft",
                    modifier = Modifier.weight(1f), enabled = !isBusyValue(isBusy), placeholder = "Masukkan kode promo jika ada")
                Spacer(Modifier.width(8.dp))
                // Cek is enabled only when not busy, the code is non-blank and the current code is
                // not already valid; this keeps a second check from starting while one is running
                // and avoids rechecking an accepted code.
                CustomOutlinedButton("Cek", {
                    // The check is launched on the screen's scope because validatePromoCode is
                    // called from a coroutine; the click handler itself returns at once.
                    scope.launch {
                        validatePromoCode(authRepository, promoCode, promoStatus, isBusy, promoValid, promoSoftwareName)
                    }
                }, enabled = !isBusyValue(isBusy) && promoCodeValue(promoCode).isNotBlank() && !promoValidValue(promoValid),
                    contentDescription = "Validasi kode promo")
            }
            promoStatusValue(promoStatus)?.let {
                Spacer(Modifier.height(4.dp))
                // The status text reuses promoValid for its colour, so a message set while the
                // code is invalid shows in the error colour and one set after acceptance shows in
                // the primary colour.
                Text(it, color = if (promoValidValue(promoValid)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
            // When promo is valid, show enterprise badge
            if (promoValidValue(promoValid)) {
                Spacer(Modifier.height(4.dp))
                Text("Tipe: Enterprise — Berlaku 1 Tahun", fontWeight = FontWeight.Bold, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(Modifier.height(12.dp))

            // Company details
            CustomInput(perusahaanNamaValue(perusahaanNama), { onPerusahaanNamaChange(perusahaanNama, it) }, "Nama Toko/Perusahaan", Modifier.fillMaxWidth(), placeholder = "Nama toko atau perusahaan")
            Spacer(Modifier.height(8.dp))
            CustomInput(perusahaanSloganValue(perusahaanSlogan), { onPerusahaanSloganChange(perusahaanSlogan, it) }, "Slogan", Modifier.fillMaxWidth(), placeholder = "Slogan toko untuk struk")
            Spacer(Modifier.height(8.dp))
            CustomInput(perusahaanAlamatValue(perusahaanAlamat), { onPerusahaanAlamatChange(perusahaanAlamat, it) }, "Alamat", Modifier.fillMaxWidth(), placeholder = "Alamat toko atau perusahaan")
            Spacer(Modifier.height(8.dp))
            CustomInput(perusahaanTlpValue(perusahaanTlp), { onPerusahaanTlpChange(perusahaanTlp, it) }, "Telepon", Modifier.fillMaxWidth(), placeholder = "Nomor telepon toko")
            Spacer(Modifier.height(8.dp))

            // Tipe Usaha dropdown
            val tipeExp = remember { mutableStateOf(false) }
            // tipeOpts and tipeLbls are matched by index, so both lists must keep the same length
            // and order; an entry added to one but not the other shifts every label after it.
            val tipeOpts = listOf("RETAIL", "MANUFAKTUR", "APOTEK", "BENGKEL", "ELEKTRONIK", "F&B")
            val tipeLbls = listOf("Ritel / Umum", "Manufaktur", "Apotek", "Bengkel", "Elektronik/HP", "F&B")
            ExposedDropdownMenuBox(isTipeExpanded(tipeExp), onExpandedChange = { onTipeExpandedChange(tipeExp, it) }, Modifier.fillMaxWidth()) {
                TipeUsahaMenu(tipeOpts, tipeLbls, perusahaanTipeUsaha, tipeExp, this)
            }

            Spacer(Modifier.height(8.dp))
            // PKP toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                Checkbox(isPkpValue(isPKP), { onPkpChange(isPKP, it) })
                Text("PKP (PPN 11%)", fontSize = 12.sp)
            }
        }
    }

    @Composable
    private fun AnimatedVisibilityScope.StatusBanner(statusMsg: MutableState<String?>) {
        statusMsgValue(statusMsg)?.let { msg ->
            CommonErrorBanner(msg, Modifier.padding(vertical = 8.dp))
        }
    }

  private fun onOtpCodeChange(otpCode: MutableState<String>, v: String) { otpCode.value = v }
  /**
   * Editing the promo code clears both the valid flag and the status message, so a code checked
   * earlier never stays marked valid after the text changes and the Cek button becomes usable
   * again.
   */
  private fun onPromoCodeChange(promoCode: MutableState<String>, promoValid: MutableState<Boolean>, promoStatus: MutableState<String?>, v: String) { promoCode.value = v; promoValid.value = false; promoStatus.value = null }
  private fun onPerusahaanNamaChange(f: MutableState<String>, v: String) { f.value = v }
  private fun onPerusahaanSloganChange(f: MutableState<String>, v: String) { f.value = v }
  private fun onPerusahaanAlamatChange(f: MutableState<String>, v: String) { f.value = v }
  private fun onPerusahaanTlpChange(f: MutableState<String>, v: String) { f.value = v }
  private fun onTipeExpandedChange(e: MutableState<Boolean>, v: Boolean) { e.value = v }
  private fun onPkpChange(p: MutableState<Boolean>, v: Boolean) { p.value = v }
}
