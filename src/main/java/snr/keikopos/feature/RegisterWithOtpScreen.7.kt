package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.repository.AuthRepository

/**
 * Voyager screen for registering a new account plus its company profile, confirmed by an OTP sent
 * to the email. Both constructor values are optional and only seed the promo fields on first
 * composition.
 */
data class RegisterWithOtpScreen(val promoCode: String? = null, val promoSoftwareName: String? = null) : Screen {
    @Composable
    override fun Content() {
        val authRepository = koinInject<AuthRepository>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        /** Form fields — split into Akun Anda and Data Perusahaan sections */
        var email by rememberSaveable { mutableStateOf("") }
        // Phone inputs start with the "+62 " prefix rather than empty, so a blank-looking field
        // still holds four characters; any emptiness check on this value has to look past the
        // prefix.
        var phoneNumber by rememberSaveable { mutableStateOf("+62 ") }
        var nama by rememberSaveable { mutableStateOf("") }
        var password by rememberSaveable { mutableStateOf("") }
        // Saved across configuration changes so that a rotation during a request still shows the
        // form as busy and keeps the buttons disabled.
        var isBusy by rememberSaveable { mutableStateOf(false) }

        // Promo code (optional)
        var promoCode by rememberSaveable { mutableStateOf(this@RegisterWithOtpScreen.promoCode ?: "") }
        // Promo software name
        var promoSoftwareName by remember { mutableStateOf(this@RegisterWithOtpScreen.promoSoftwareName) }
        // Promo validation state
        var promoValid by rememberSaveable { mutableStateOf(false) }

        /** Perusahaan fields */
        var perusahaanNama by rememberSaveable { mutableStateOf("") }
        // Company fields are grouped here and passed to registration together; they do not depend
        // on the account fields.
        var perusahaanSlogan by rememberSaveable { mutableStateOf("") }
        var perusahaanAlamat by rememberSaveable { mutableStateOf("") }
        // Same "+62 " seed as the personal phone number, with the same caveat for emptiness
        // checks.
        var perusahaanTlp by rememberSaveable { mutableStateOf("+62 ") }
        var perusahaanTipeUsaha by rememberSaveable { mutableStateOf("") }
        var isPKP by rememberSaveable { mutableStateOf(false) }

        // BoxWithConstraints exposes the available width, which decides between the side-by-side
        // and the stacked layout below.
        BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
            Column(
                modifier = Modifier
                    .padding(24.dp)
                    .verticalScroll(rememberScrollState()),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // Header
                Text(
                    text = "Registrasi dengan OTP",
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.headlineSmall
                )

                Spacer(modifier = Modifier.height(24.dp))

                // Each section is wrapped in a lambda that takes a Modifier, so the same fields
                // can get a Row weight in the wide layout or fillMaxWidth in the narrow one
                // without repeating the field wiring.
                val contentAkun = @Composable { mod: Modifier ->
                    akunFields(
                        email = email,
                        phoneNumber = phoneNumber,
                        nama = nama,
                        password = password,
                        modifier = mod
                    )
                }

                // The promo lookup needs the coroutine scope and the repository, which is why they
                // are passed into the company section rather than used only by the buttons.
                val contentPerusahaan = @Composable { mod: Modifier ->
                    perusahaanFields(
                        scope = scope,
                        authRepository = authRepository,
                        promoCode = promoCode,
                        isBusy = isBusy,
                        promoValid = promoValid,
                        promoStatus = promoStatus,
                        promoSoftwareName = promoSoftwareName,
                        perusahaanNama = perusahaanNama,
                        perusahaanSlogan = perusahaanSlogan,
                        perusahaanAlamat = perusahaanAlamat,
                        perusahaanTlp = perusahaanTlp,
                        perusahaanTipeUsaha = perusahaanTipeUsaha,
                        isPKP = isPKP,
                        modifier = mod
                    )
                }

                // Wide layout puts the two sections in equal columns; the end padding on the first
                // column gives the 16 dp gap between them.
                if (isWideScreen) {
                    androidx.compose.foundation.layout.Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                        verticalAlignment = androidx.compose.ui.Alignment.Top
                    ) {
                        contentAkun(Modifier.weight(1f).padding(end = 16.dp))
                        contentPerusahaan(Modifier.weight(1f))
                    }
                } else {
                    // Narrow layout stacks account fields above company fields with a 24 dp gap.
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = androidx.compose.foundation.layout.Arrangement.Top,
                        horizontalAlignment = androidx.compose.ui.Alignment.Start
                    ) {
                        contentAkun(Modifier.fillMaxWidth())
                        Spacer(modifier = Modifier.height(24.dp))
                        contentPerusahaan(Modifier.fillMaxWidth())
                    }
                }

                // Status message
                AnimatedVisibility(visible = statusMsg != null) {
                    statusMessage(statusMsg = statusMsg, modifier = Modifier.fillMaxWidth())
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Send OTP and Clear form buttons
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    // While the cooldown is counting down, the label shows the remaining count,
                    // for example "Kirim Ulang (30)"; at zero it falls back to "Kirim OTP".
                    val otpButtonText = if (otpCooldown > 0) "Kirim Ulang ($otpCooldown)" else "Kirim OTP"
                    CustomOutlinedButton(
                        text = otpButtonText, onClick = {
                            scope.launch {
                                // Sending runs in the composition's scope, so it is cancelled if
                                // the screen leaves composition before it finishes.
                                sendOtp(
                                    authRepository = authRepository,
                                    otpCooldownMax = otpCooldownMax,
                                    email = email,
                                    statusMsg = statusMsg,
                                    otpCooldown = otpCooldown,
                                    isBusy = isBusy,
                                    phoneNumber = phoneNumber,
                                    otpSent = otpSent
                                )
                            }
                        }, modifier = Modifier.weight(1f), enabled = !isBusy && otpCooldown == 0 && email.isNotBlank(), contentDescription = "Kirim kode OTP ke email"
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                    // Clears only the OTP state (sent flag, code, status message, cooldown). The
                    // typed account, company and promo fields are kept.
                    CustomOutlinedButton(
                        text = "Bersihkan", onClick = {
                            otpSent = false
                            otpCode = ""
                            statusMsg = null
                            otpCooldown = 0
                        }, modifier = Modifier.weight(1f), enabled = !isBusy, contentDescription = "Reset form OTP"
                    )
                }

                // OTP Code input
                if (otpSent) {
                    // The code input appears only after an OTP has been marked as sent; clearing
                    // the form hides it again.
                    Spacer(modifier = Modifier.height(8.dp))
                    CustomInput(
                        value = otpCode,
                        onValueChange = { v -> onOtpCodeChange(v) },
                        label = "Kode OTP",
                        modifier = Modifier.fillMaxWidth(),
                        placeholder = "Masukkan kode OTP yang diterima"
                    )
                }

                Spacer(modifier = Modifier.height(16.dp))

                // Register button
                CustomButton(
                    text = "DAFTAR DENGAN OTP", onClick = {
                        scope.launch {
                            // Registration receives every field, including the OTP sent flag and
                            // the promo validity, so any checks on those values are made inside
                            // this call and not by the button's enabled state.
                            registerWithOtp(
                                authRepository = authRepository,
                                navigator = navigator,
                                email = email,
                                statusMsg = statusMsg,
                                password = password,
                                perusahaanNama = perusahaanNama,
                                otpSent = otpSent,
                                otpCode = otpCode,
                                isBusy = isBusy,
                                promoValid = promoValid,
                                nama = nama,
                                perusahaanSlogan = perusahaanSlogan,
                                perusahaanAlamat = perusahaanAlamat,
                                perusahaanTlp = perusahaanTlp,
                                isPKP = isPKP,
                                perusahaanTipeUsaha = perusahaanTipeUsaha,
                                promoCode = promoCode,
                                promoSoftwareName = promoSoftwareName
                            )
                        }
                    }, loading = isBusy, enabled = !isBusy
                )

                Spacer(modifier = Modifier.height(12.dp))

                // Back button
                TextButton(
                    onClick = { navigator.pop() },
                    enabled = !isBusy
                ) {
                    Text("Kembali")
                }

                // Help button
                HelpButton(screenName = "Registrasi")
            }
        }
    }

    companion object {
        private const val CHECKED_SYMBOL = "✔"
        private const val UNCHECKED_SYMBOL = "☐"
    }
}
