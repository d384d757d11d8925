package snr.keikopos.feature

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import snr.keikopos.global.CustomInput

/**
 * The form is built by registerForm; every field is laid out in one Column with 8.dp gaps between
 * entries.
 */
class RegisterWithOtpScreen() : Screen {

    /**
     * Each field reads and writes its own MutableState through the value and setter helpers; since
     * the caller owns these states, the typed values outlive this composable and are visible to
     * whoever submits the form.
     */
    @Composable
    private fun registerForm(
        emailDelegate: MutableState<String>,
        phoneNumberDelegate: MutableState<String>,
        namaDelegate: MutableState<String>,
        passwordDelegate: MutableState<String>,
        modifier: Modifier
    ) {
        // Column utama: menumpuk seluruh form vertikal
        Column(
            modifier = modifier
        ) {
            // Seksi: data akun dan nomor WA untuk pengiriman OTP
            Text("Akun & OTP", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))
            CustomInput(
                value = emailValue(emailDelegate),
                onValueChange = { setEmail(emailDelegate, it) },
                label = "Email",
                modifier = Modifier.fillMaxWidth(),
                helpText = "Email akun yang akan didaftarkan"
            )
            Spacer(Modifier.height(8.dp))
            // WhatsApp number — optional
            val phoneInput = phoneNumberValue(phoneNumberDelegate)
            // phoneInput is read once, and that same value feeds both this field and the
            // validation below, so the hint always matches the text being shown.
            CustomInput(
                value = phoneInput,
                onValueChange = { setPhoneNumber(phoneNumberDelegate, it) },
                label = "No. WhatsApp (opsional)",
                modifier = Modifier.fillMaxWidth(),
                helpText = "Nomor WhatsApp untuk notifikasi OTP"
            )
            // Validasi ringan — beritahu pengguna bahwa WA harus nomor mobile
            if (phoneInput.isNotBlank() && !isValidMobileNumber(phoneInput)) {
                // The hint is shown only when the number is non-blank and fails
                // isValidMobileNumber, so an empty field (the number is optional) never shows an
                // error.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Format: 628xxx atau 08xxx (nomor mobile)",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            CustomInput(
                value = namaValue(namaDelegate),
                onValueChange = { setNama(namaDelegate, it) },
                label = "Nama Lengkap",
                modifier = Modifier.fillMaxWidth(),
                helpText = "Nama lengkap pengguna"
            )
            Spacer(Modifier.height(8.dp))
            // PasswordVisualTransformation only masks what is drawn; the state still holds the
            // plain text.
            CustomInput(
                value = passwordValue(passwordDelegate),
                onValueChange = { setPassword(passwordDelegate, it) },
                label = "Password",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                helpText = "Password akun"
            )
        }
    }
}
