/*
 * Registration screen that collects account details, a company profile and an optional promo code,
 * sends a six-digit one-time code by email (and by WhatsApp when a valid mobile number is given),
 * then registers the user with that code and seeds the local database. Content creates every piece
 * of form state and passes the same MutableState objects down through contentLambda64 and
 * contentLambda64Body to the two section composables, so they all read and write shared state.
 * Clicks launch the suspend helpers lookupPromoCode, sendOtp and executeRegisterWithOtp on the
 * screen's coroutine scope. Each helper sets isBusy while it runs, which disables the buttons that
 * depend on it. Registration needs a successful sendOtp first, because validasi rejects the submit
 * until otpSent is true and a code is typed; after success the session is filled and the navigator
 * replaces this screen with the login screen.
 */
package snr.keikopos.feature

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuAnchorType
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import java.security.SecureRandom
import kotlin.random.asKotlinRandom
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.feature.help.HelpButton
import snr.keikopos.global.CommonErrorBanner
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomInput
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.shared.repository.AuthRepository

/**
 * Voyager screen for registering a new account plus its company profile, confirmed by an OTP sent
 * to the email. Both constructor values are optional and only seed the promo fields on first
 * composition.
 *
 * The opt-in is needed for ExposedDropdownMenuBox, which is still experimental in Material 3.
 */
@OptIn(ExperimentalMaterial3Api::class)
data class RegisterWithOtpScreen(val promoCode: String? = null, val promoSoftwareName: String? = null) : Screen {
    /**
     * koinInject resolves the AuthRepository from Koin, and LocalNavigator.currentOrThrow throws
     * if this screen is composed outside a Voyager Navigator; every form state below is created
     * here and hoisted, so the child composables only receive references.
     */
    @Composable
    override fun Content() {
        val authRepository = koinInject<AuthRepository>()
        val navigator = LocalNavigator.currentOrThrow
        val scope = rememberCoroutineScope()

        /** Form fields — split into Akun Anda and Data Perusahaan sections */
        val email = rememberSaveable { mutableStateOf("") }
        // Both phone fields start as "+62 "; the validators treat that untouched prefix as empty,
        // so the WhatsApp hint stays hidden and sendOtp skips WhatsApp because "+62" has no local
        // digits.
        val phoneNumber = rememberSaveable { mutableStateOf("+62 ") }
        val nama = rememberSaveable { mutableStateOf("") }
        val password = rememberSaveable { mutableStateOf("") }
        // One busy flag is shared by the promo check, the OTP send and registration, so while any
        // of them runs the buttons guarded by it are disabled.
        val isBusy = rememberSaveable { mutableStateOf(false) }

        // Promo code (optional)
        val promoCode = rememberSaveable { mutableStateOf(this@RegisterWithOtpScreen.promoCode ?: "") }
        // Promo software name
        val promoSoftwareName = remember { mutableStateOf(this@RegisterWithOtpScreen.promoSoftwareName) }
        // Promo validation state
        val promoValid = rememberSaveable { mutableStateOf(false) }

        /** Perusahaan fields */
        val perusahaanNama = rememberSaveable { mutableStateOf("") }
        val perusahaanSlogan = rememberSaveable { mutableStateOf("") }
        val perusahaanAlamat = rememberSaveable { mutableStateOf("") }
        val perusahaanTlp = rememberSaveable { mutableStateOf("+62 ") }
        val perusahaanTipeUsaha = rememberSaveable { mutableStateOf("") }
        // Sent to registerWithOtp as perusahaanIsPKP and toggled by the checkbox labelled "PKP
        // (PPN 11%)".
        val isPKP = rememberSaveable { mutableStateOf(false) }

        // OTP and status state; the cooldown counts down once a second after an OTP is sent.
        val otpCode = rememberSaveable { mutableStateOf("") }
        val otpSent = rememberSaveable { mutableStateOf(false) }
        val otpCooldown = rememberSaveable { mutableStateOf(0) }
        // Cooldown length in seconds; sendOtp copies it into otpCooldown only after a successful
        // email send.
        val otpCooldownMax = 60
        // statusMsg drives the banner under the form and promoStatus the small line under the
        // promo field; null in either means nothing is shown.
        val statusMsg = rememberSaveable { mutableStateOf<String?>(null) }
        val promoStatus = rememberSaveable { mutableStateOf<String?>(null) }
        // The effect is keyed on the current cooldown value: each run waits one second and writes
        // the value minus one, which changes the key and starts a new run. From 60 it ticks 59,
        // 58, … down to 0 and then stops because the guard fails; when the clear button sets 0 the
        // key changes too, so any pending tick is cancelled.
        LaunchedEffect(getOtpCooldown(otpCooldown)) {
            if (getOtpCooldown(otpCooldown) > 0) {
                delay(1000L)
                setOtpCooldown(otpCooldown, getOtpCooldown(otpCooldown) - 1)
            }
        }

        // maxWidth here is the width offered to the whole screen; above 800.dp the two form
        // sections sit side by side, otherwise they are stacked.
        BoxWithConstraints(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopCenter) {
            // rememberUpdatedState keeps passing the same State object down while its value
            // follows every re-measure of the box.
            val isWideScreen = rememberUpdatedState(maxWidth > 800.dp)
            contentLambda64(
                scope, authRepository, navigator, email, phoneNumber, nama, password, promoCode, isBusy,
                promoValid, promoStatus, promoSoftwareName, perusahaanNama, perusahaanSlogan,
                perusahaanAlamat, perusahaanTlp, perusahaanTipeUsaha, isPKP, isWideScreen, statusMsg,
                otpCooldown, otpCooldownMax, otpSent, otpCode
            )
        }
    }

    /** The form, buttons and status inside the card of contentLambda64. */
    @Composable
    private fun contentLambda64Body(
        scope: CoroutineScope,
        authRepository: AuthRepository,
        navigator: Navigator,
        email: MutableState<String>,
        phoneNumber: MutableState<String>,
        nama: MutableState<String>,
        password: MutableState<String>,
        promoCode: MutableState<String>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        promoSoftwareName: MutableState<String?>,
        perusahaanNama: MutableState<String>,
        perusahaanSlogan: MutableState<String>,
        perusahaanAlamat: MutableState<String>,
        perusahaanTlp: MutableState<String>,
        perusahaanTipeUsaha: MutableState<String>,
        isPKP: MutableState<Boolean>,
        isWideScreen: State<Boolean>,
        statusMsg: MutableState<String?>,
        otpCooldown: MutableState<Int>,
        otpCooldownMax: Int,
        otpSent: MutableState<Boolean>,
        otpCode: MutableState<String>
    ) {
        // The column scrolls vertically, so the stacked layout on narrow screens can grow taller
        // than the card without clipping any field.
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

            // Both sections are lambdas taking a Modifier, so the same content can be placed in
            // the Row with a weight or in the Column with full width; the caller builds the
            // modifier inside the proper scope, which is why Modifier.weight can be used at the
            // Row call sites.
            val contentAkun = @Composable { mod: Modifier ->
                registerForm(
                    emailDelegate = email,
                    phoneNumberDelegate = phoneNumber,
                    namaDelegate = nama,
                    passwordDelegate = password,
                    modifier = mod
                )
            }

            val contentPerusahaan = @Composable { mod: Modifier ->
                PromoAndCompanyForm(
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

            // Wide case: the sections take equal halves (weight 1f each), and the account section
            // gets 16.dp end padding as the gap between them.
            if (getIsWideScreen(isWideScreen)) {
                androidx.compose.foundation.layout.Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = androidx.compose.foundation.layout.Arrangement.Start,
                    verticalAlignment = androidx.compose.ui.Alignment.Top
                ) {
                    contentAkun(Modifier.weight(1f).padding(end = 16.dp))
                    contentPerusahaan(Modifier.weight(1f))
                }
            } else {
                // Narrow case: the account section comes first, then a 24.dp gap, then the company
                // section.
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
            AnimatedVisibility(visible = getStatusMsg(statusMsg) != null) {
                // AnimatedVisibility animates the banner in and out as the message switches
                // between null and text; StatusBanner reads the same state, so it renders nothing
                // once the message is null.
                StatusBanner(statusMsg = statusMsg)
            }

            Spacer(modifier = Modifier.height(12.dp))

            // Send OTP and Clear form buttons
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top
            ) {
                // While cooling down, the label shows the seconds left, e.g. "Kirim Ulang (42)" at
                // 42; at 0 it reads "Kirim OTP".
                val otpButtonText = if (getOtpCooldown(otpCooldown) > 0) "Kirim Ulang (${getOtpCooldown(otpCooldown)})" else "Kirim OTP"
                // Enabled only when nothing is busy, the cooldown is 0 and the email is not blank;
                // sendOtp repeats the email and cooldown checks itself.
                CustomOutlinedButton(
                    text = otpButtonText, onClick = {
                        scope.launch {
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
                    }, modifier = Modifier.weight(1f), enabled = !getIsBusy(isBusy) && getOtpCooldown(otpCooldown) == 0 && getEmail(email).isNotBlank(), contentDescription = "Kirim kode OTP ke email"
                )
                Spacer(modifier = Modifier.width(8.dp))
                // Resets only the OTP part (sent flag, code, status message, cooldown); the
                // account, company and promo fields keep their values, and a cooldown of 0
                // re-enables the send button at once.
                CustomOutlinedButton(
                    text = "Bersihkan", onClick = {
                        setOtpSent(otpSent, false)
                        setOtpCode(otpCode, "")
                        setStatusMsg(statusMsg, null)
                        setOtpCooldown(otpCooldown, 0)
                    }, modifier = Modifier.weight(1f), enabled = !getIsBusy(isBusy), contentDescription = "Reset form OTP"
                )
            }

            // OTP Code input
            if (getOtpSent(otpSent)) {
                // The code field appears only after a send has reported success, and it stays
                // until the clear button resets otpSent.
                Spacer(modifier = Modifier.height(8.dp))
                CustomInput(
                    value = getOtpCode(otpCode),
                    onValueChange = { v -> onOtpCodeChange(otpCode, v) },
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
                        // Registration runs in the screen scope; the button shows its loading
                        // state and is disabled through isBusy, which executeRegisterWithOtp holds
                        // true from a passed validation until its finally block.
                        executeRegisterWithOtp(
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
                }, isLoading = getIsBusy(isBusy), enabled = !getIsBusy(isBusy)
            )

            // The back button below pops this screen and is disabled while any request holds
            // isBusy.
            Spacer(modifier = Modifier.height(12.dp))

            // Back button
            TextButton(
                onClick = { navigator.pop() },
                enabled = !getIsBusy(isBusy)
            ) {
                Text("Kembali")
            }

            // Help button
            HelpButton(keyword = "Registrasi")
        }
    }

    /**
     * Wraps the body in a card that takes half the width when CommonUiDimens.isWideScreen() is
     * true and full width otherwise; this check is separate from the 800.dp one that arranges the
     * sections inside the card.
     */
    @Composable
    private fun contentLambda64(
        scope: CoroutineScope,
        authRepository: AuthRepository,
        navigator: Navigator,
        email: MutableState<String>,
        phoneNumber: MutableState<String>,
        nama: MutableState<String>,
        password: MutableState<String>,
        promoCode: MutableState<String>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        promoSoftwareName: MutableState<String?>,
        perusahaanNama: MutableState<String>,
        perusahaanSlogan: MutableState<String>,
        perusahaanAlamat: MutableState<String>,
        perusahaanTlp: MutableState<String>,
        perusahaanTipeUsaha: MutableState<String>,
        isPKP: MutableState<Boolean>,
        isWideScreen: State<Boolean>,
        statusMsg: MutableState<String?>,
        otpCooldown: MutableState<Int>,
        otpCooldownMax: Int,
        otpSent: MutableState<Boolean>,
        otpCode: MutableState<String>
    ) {
        val isWide = CommonUiDimens.isWideScreen()
        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth(fraction = if (isWide) 0.5f else 1.0f).padding(16.dp)
        ) {
            contentLambda64Body(
                scope,
                authRepository,
                navigator,
                email,
                phoneNumber,
                nama,
                password,
                promoCode,
                isBusy,
                promoValid,
                promoStatus,
                promoSoftwareName,
                perusahaanNama,
                perusahaanSlogan,
                perusahaanAlamat,
                perusahaanTlp,
                perusahaanTipeUsaha,
                isPKP,
                isWideScreen,
                statusMsg,
                otpCooldown,
                otpCooldownMax,
                otpSent,
                otpCode
            )
        }
    }

    /**
     * Thin accessors over the passed-in state: reading value inside a composable subscribes that
     * composable to the state, so any write from a click or a coroutine makes it recompose.
     */
    private fun isTipeExpanded(s: MutableState<Boolean>) = s.value
    private fun setTipeExpanded(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    private fun getIsWideScreen(s: State<Boolean>) = s.value
    private fun getEmail(s: MutableState<String>) = s.value
    private fun setEmail(s: MutableState<String>, v: String) { s.value = v }
    private fun getOtpCode(s: MutableState<String>) = s.value
    private fun setOtpCode(s: MutableState<String>, v: String) { s.value = v }
    private fun getNama(s: MutableState<String>) = s.value
    private fun setNama(s: MutableState<String>, v: String) { s.value = v }
    private fun getPassword(s: MutableState<String>) = s.value
    private fun setPassword(s: MutableState<String>, v: String) { s.value = v }
    private fun getPerusahaanNama(s: MutableState<String>) = s.value
    private fun setPerusahaanNama(s: MutableState<String>, v: String) { s.value = v }
    private fun getPerusahaanSlogan(s: MutableState<String>) = s.value
    private fun setPerusahaanSlogan(s: MutableState<String>, v: String) { s.value = v }
    private fun getPerusahaanAlamat(s: MutableState<String>) = s.value
    private fun setPerusahaanAlamat(s: MutableState<String>, v: String) { s.value = v }
    private fun getPerusahaanTlp(s: MutableState<String>) = s.value
    private fun setPerusahaanTlp(s: MutableState<String>, v: String) { s.value = v }
    private fun getIsPKP(s: MutableState<Boolean>) = s.value
    private fun setIsPKP(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    private fun getPerusahaanTipeUsaha(s: MutableState<String>) = s.value
    private fun setPerusahaanTipeUsaha(s: MutableState<String>, v: String) { s.value = v }
    private fun getIsBusy(s: MutableState<Boolean>) = s.value
    private fun setIsBusy(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    private fun getStatusMsg(s: MutableState<String?>) = s.value
    private fun setStatusMsg(s: MutableState<String?>, v: String?) { s.value = v }
    private fun getOtpSent(s: MutableState<Boolean>) = s.value
    private fun setOtpSent(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    private fun getPromoCode(s: MutableState<String>) = s.value
    private fun setPromoCode(s: MutableState<String>, v: String) { s.value = v }
    private fun getPromoStatus(s: MutableState<String?>) = s.value
    private fun setPromoStatus(s: MutableState<String?>, v: String?) { s.value = v }
    private fun getPromoValid(s: MutableState<Boolean>) = s.value
    private fun setPromoValid(s: MutableState<Boolean>, v: Boolean) { s.value = v }
    private fun getPromoSoftwareName(s: MutableState<String?>) = s.value
    private fun setPromoSoftwareName(s: MutableState<String?>, v: String?) { s.value = v }
    private fun getPhoneNumber(s: MutableState<String>) = s.value
    private fun setPhoneNumber(s: MutableState<String>, v: String) { s.value = v }
    private fun getOtpCooldown(s: MutableState<Int>) = s.value
    private fun setOtpCooldown(s: MutableState<Int>, v: Int) { s.value = v }

    // -----------------------------------------------------------------------
    // VALIDATION (non-composable)
    // -----------------------------------------------------------------------
    private fun validasi(
        email: MutableState<String>,
        statusMsg: MutableState<String?>,
        password: MutableState<String>,
        perusahaanNama: MutableState<String>,
        otpSent: MutableState<Boolean>,
        otpCode: MutableState<String>,
    ): Boolean {
        // Checks run in this order, and the first failure writes its message and returns false.
        // The email only has to be non-blank and contain "@", so "a@" passes.
        if (getEmail(email).isBlank() || !(getEmail(email).contains("@"))) {
            setStatusMsg(statusMsg, "Email tidak valid"); return false
        }
        // Length counts characters as typed, with no trimming: "abc12" (5) fails, and six spaces
        // fail as blank.
        if (getPassword(password).isBlank() || getPassword(password).length < 6) {
            setStatusMsg(statusMsg, "Password minimal 6 karakter"); return false
        }
        // From the company section only the name is required; slogan, address, phone and type may
        // stay empty, and the full name is not checked here.
        if (getPerusahaanNama(perusahaanNama).isBlank()) {
            setStatusMsg(statusMsg, "Nama Perusahaan harus diisi"); return false
        }
        // An OTP must have been sent and its code typed in.
        if (!getOtpSent(otpSent) || getOtpCode(otpCode).isBlank()) {
            setStatusMsg(statusMsg, "Silakan kirim dan masukkan OTP"); return false
        }
        return true
    }

    // -----------------------------------------------------------------------
    // HELPERS
    // -----------------------------------------------------------------------
    private fun normalizeProperCase(value: String): String {
        // Trims, lowercases everything, then uppercases the first character of each
        // space-separated word: "  budi SANTOSO " becomes "Budi Santoso". Splitting on a single
        // space keeps empty words, so "a  b" comes back as "A  B".
        return value
            .trim()
            .lowercase()
            .split(" ")
            .joinToString(" ") { word ->
                word.replaceFirstChar { char -> char.uppercase() }
            }
    }

    // Accepts numbers starting with +62, 62 or 08 whose part after the country code has at least 10 characters
    private fun isValidMobileNumber(phone: String): Boolean {
        // Keeps only digits and "+", so "+62 812-3456-7890" becomes "+6281234567890".
        val cleaned = phone.replace(Regex("[^0-9+]"), "")
        // The start must be "+62", "62" or "08"; a bare "8123…" is rejected here.
        if (!Regex("^(\\+?62|08).*").matches(cleaned)) return false
        // Only the 62 country code is removed, so for "08123456789" the leading 0 is counted and
        // the 11 characters pass; "+6281234567890" leaves "81234567890" (11, passes), and the
        // untouched "+62 " leaves "" and fails.
        val localPart = cleaned.replace(Regex("^(\\+?62)"), "")
        return localPart.length >= 10
    }

    // Checks the promo code against the activation lookup and shows the result in the promo status
    private suspend fun lookupPromoCode(
        authRepository: AuthRepository,
        promoCode: MutableState<String>,
        promoStatus: MutableState<String?>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        promoSoftwareName: MutableState<String?>
    ) {
        // A blank code only sets a hint and returns before isBusy or promoValid are touched.
        if (promoCode.value.isBlank()) { promoStatus.value = "Masukkan kode promo"; return }

        // isBusy disables the promo field and every other busy-guarded button until the finally
        // block clears it, whatever the outcome.
        isBusy.value = true
        promoStatus.value = "Memverifikasi kode promo..."
        try {
            val resp = authRepository.lookupActivation(promoCode.value)
            // Success alone is not enough: a response without softwareName counts as invalid,
            // which also clears any earlier software name.
            if (resp.success && resp.softwareName != null) {
                promoValid.value = true
                promoSoftwareName.value = resp.softwareName
                // For a software name "X" the line reads "✓ Kode valid — X Enterprise (1 tahun)".
                promoStatus.value = "\u2713 Kode valid \u2014 ${resp.softwareName} Enterprise (1 tahun)"
            } else {
                promoValid.value = false
                promoSoftwareName.value = null
                // The server's error text is shown when present; the fixed text is used only when
                // it is null.
                promoStatus.value = resp.error ?: "Kode promo tidak valid"
            }
        } catch (e: Exception) {
            // A thrown exception marks the code invalid and shows the exception message.
            promoValid.value = false
            promoStatus.value = "Gagal verifikasi: ${e.message}"
        } finally {
            isBusy.value = false
        }
    }

    // ==========================================
    // GENERATE + SEND OTP (Email, WhatsApp opsional)
    // ==========================================
    private suspend fun sendOtp(
        authRepository: AuthRepository,
        otpCooldownMax: Int,
        email: MutableState<String>,
        statusMsg: MutableState<String?>,
        otpCooldown: MutableState<Int>,
        isBusy: MutableState<Boolean>,
        phoneNumber: MutableState<String>,
        otpSent: MutableState<Boolean>
    ) {
        // The same email and cooldown rules as the button's enabled state, checked again inside
        // the coroutine.
        if (email.value.isBlank()) { statusMsg.value = "Email diperlukan untuk mengirim OTP"; return }
        if (otpCooldown.value > 0) {
            statusMsg.value = "Tunggu ${otpCooldown.value} detik sebelum kirim ulang"
            return
        }

        // isBusy stays true through both sends and is cleared in finally on every path.
        isBusy.value = true
        statusMsg.value = "Mengirim OTP..."
        try {
            // The code is generated here and the same string goes to email and WhatsApp; the upper
            // bound of nextInt is exclusive, so the value lies in 100000..999998 and always has
            // six digits.
            val generatedOtp = SecureRandom().asKotlinRandom().nextInt(100000, 999999).toString()
            val otpResp = authRepository.sendOtp(email.value, generatedOtp)

            // Send WhatsApp OTP (optional)
            var waSent = false
            // WhatsApp is tried only for a non-blank number that passes isValidMobileNumber,
            // whether or not the email send succeeded; its result only feeds the status suffix.
            val phone = phoneNumber.value.trim()
            if (phone.isNotBlank() && isValidMobileNumber(phone)) {
                val waResp = authRepository.sendWhatsAppOtp(phone, generatedOtp)
                waSent = waResp.success
            }

            // Success depends on the email response alone: email sent with WhatsApp failing gives
            // "OTP terkirim via Email (WhatsApp gagal). Silakan cek.", and no valid number gives
            // "OTP terkirim via Email. Silakan cek.".
            if (otpResp.success) {
                val waInfo = if (phone.isNotBlank() && isValidMobileNumber(phone)) {
                    if (waSent) " + WhatsApp" else " (WhatsApp gagal)"
                } else ""
                statusMsg.value = "OTP terkirim via Email$waInfo. Silakan cek."
                otpSent.value = true
                // The cooldown starts only on success, so a failed email send can be retried at
                // once.
                otpCooldown.value = otpCooldownMax
            } else {
                // On failure otpSent keeps its earlier value.
                statusMsg.value = "Gagal mengirim OTP: ${otpResp.message}"
            }
        } catch (e: Exception) {
            statusMsg.value = "Kesalahan saat mengirim OTP: ${e.message}"
        } finally {
            isBusy.value = false
        }
    }

    // ==================== REGISTER ====================

    // Validates the form, registers the user with the OTP, seeds the local database,
    // stores the session and then moves on to the login screen.
    private suspend fun executeRegisterWithOtp(
        authRepository: AuthRepository,
        navigator: Navigator,
        email: MutableState<String>,
        statusMsg: MutableState<String?>,
        password: MutableState<String>,
        perusahaanNama: MutableState<String>,
        otpSent: MutableState<Boolean>,
        otpCode: MutableState<String>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        nama: MutableState<String>,
        perusahaanSlogan: MutableState<String>,
        perusahaanAlamat: MutableState<String>,
        perusahaanTlp: MutableState<String>,
        isPKP: MutableState<Boolean>,
        perusahaanTipeUsaha: MutableState<String>,
        promoCode: MutableState<String>,
        promoSoftwareName: MutableState<String?>,
    ) {
        // Validation runs before isBusy is set, so a rejected form leaves every button enabled and
        // only updates statusMsg.
        if (!validasi(email, statusMsg, password, perusahaanNama, otpSent, otpCode)) return
        setIsBusy(isBusy, true)
        setStatusMsg(statusMsg, "Mendaftarkan user menggunakan OTP...")
        try {
            setIsBusy(isBusy, true)
            setStatusMsg(statusMsg, "Memverifikasi OTP dan mendaftarkan...")
            // A checked promo code switches the account type from "Small" to "Enterprise".
            val regType = if (getPromoValid(promoValid)) "Enterprise" else "Small"
            // The name is proper-cased and the company name and slogan are trimmed; address, phone
            // and type go as typed, so an untouched phone goes as "+62 " and an untouched type as
            // "". hakAkses gets every key from HakAksesKeys.getAllKeys(), and takeIf turns the
            // promo code and software name into null unless promoValid is true.
            val result = authRepository.registerWithOtp(
                email = getEmail(email),
                password = getPassword(password),
                nama = normalizeProperCase(getNama(nama)),
                otpCode = getOtpCode(otpCode),
                hakAkses = HakAksesKeys.getAllKeys(),
                type = regType,
                perusahaanNama = getPerusahaanNama(perusahaanNama).trim(),
                perusahaanSlogan = getPerusahaanSlogan(perusahaanSlogan).trim(),
                perusahaanAlamat = getPerusahaanAlamat(perusahaanAlamat),
                perusahaanTlp = getPerusahaanTlp(perusahaanTlp),
                perusahaanIsPKP = getIsPKP(isPKP),
                perusahaanTipeUsaha = getPerusahaanTipeUsaha(perusahaanTipeUsaha),
                promoCode = getPromoCode(promoCode).takeIf { getPromoValid(promoValid) },
                promoSoftwareName = getPromoSoftwareName(promoSoftwareName).takeIf { getPromoValid(promoValid) },
            )
            // Copying to a local val lets the null check smart-cast user for the session block
            // below.
            val user = result.user
            if (result.success && user != null) {
                setStatusMsg(statusMsg, "Inisialisasi database lokal...")
                // Runs only after the server reports success with a user, so a failed registration
                // does not reach the local database seeding.
                DbSeeder.seedNewTenant(DatabaseHelper.database, RepositoryHelper.switcher)
                // The session gets the email and password as typed plus the account data from the
                // returned user; a null type falls back to "Small".
                SessionManager.getInstance().apply {
                    muEmail = getEmail(email)
                    muPassword = getPassword(password)
                    muType = user.type ?: "Small"
                    muNama = user.nama
                    muExpired = user.expired
                    muRegistered = user.registered
                    id = user.uid
                }
                setStatusMsg(statusMsg, "Registrasi berhasil. Mengalihkan...")
                // The success message stays for 1.2 s, and isBusy is still true during the wait,
                // so no button can start another request.
                delay(1200L)
                // replace removes this screen from the stack instead of pushing on top, so going
                // back from the login screen does not return to this form.
                navigator.replace(LoginMasterScreen())
            } else {
                // On failure, or on success without a user, the repository's message is shown and
                // the form keeps its values.
                setStatusMsg(statusMsg, result.message)
            }
        } catch (e: Exception) {
            setStatusMsg(statusMsg, "Terjadi kesalahan: ${e.message}")
        } finally {
            // Runs on every path, including after the navigator has already replaced the screen.
            setIsBusy(isBusy, false)
        }
    }

    /**
     * The form is built by registerForm; every field is laid out in one Column with 8.dp gaps between
     * entries.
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
                value = getEmail(emailDelegate),
                onValueChange = { setEmail(emailDelegate, it) },
                label = "Email",
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Email akun yang akan didaftarkan"
            )
            Spacer(Modifier.height(8.dp))
            // WhatsApp number — optional
            val phoneInput = getPhoneNumber(phoneNumberDelegate)
            // The text is read once into phoneInput, so the field and the hint below judge the
            // same value.
            CustomInput(
                value = phoneInput,
                onValueChange = { setPhoneNumber(phoneNumberDelegate, it) },
                label = "No. WhatsApp (opsional)",
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Nomor WhatsApp untuk notifikasi OTP"
            )
            // Validasi ringan — beritahu pengguna bahwa WA harus nomor mobile
            if (phoneInput.removePrefix("+62").isNotBlank() && !isValidMobileNumber(phoneInput)) {
                // The hint compares the text with "+62" removed: the starting "+62 " leaves " ",
                // which is blank, so no hint; "+62 812" leaves only 3 local digits and shows the
                // hint until at least 10 are typed.
                Spacer(Modifier.height(4.dp))
                Text(
                    text = "Format: 628xxx atau 08xxx (nomor mobile)",
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            // The name is stored as typed; proper casing is applied only when registering.
            CustomInput(
                value = getNama(namaDelegate),
                onValueChange = { setNama(namaDelegate, it) },
                label = "Nama Lengkap",
                modifier = Modifier.fillMaxWidth(),
                contentDescription = "Nama lengkap pengguna"
            )
            Spacer(Modifier.height(8.dp))
            // The transformation masks only what is displayed; the state holds the plain text.
            CustomInput(
                value = getPassword(passwordDelegate),
                onValueChange = { setPassword(passwordDelegate, it) },
                label = "Password",
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                contentDescription = "Password akun"
            )
        }
    }

    /** Promo code change. */
    private fun onPromoCodeChange(
        promoCode: MutableState<String>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        value: String
    ) {
        // Storing the new code and dropping the old result go together: after any edit the Cek
        // button is enabled again, and registration falls back to "Small" until the code is
        // checked anew.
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
        // Stored as typed; unlike the WhatsApp field it is not passed through isValidMobileNumber.
        setPerusahaanTlp(perusahaanTlp, value)
    }

    /** Tipe usaha dropdown toggle; the passed value is ignored. */
    private fun toggleTipeExpanded(tipeExp: MutableState<Boolean>, value: Boolean) {
        // Flipping the current value means each expand request from the box opens a closed menu
        // and closes an open one.
        setTipeExpanded(tipeExp, !isTipeExpanded(tipeExp))
    }

    /** Tipe usaha dropdown content. */
    @Composable
    private
    /**
     * The ExposedDropdownMenuBoxScope receiver gives access to menuAnchor and ExposedDropdownMenu,
     * so this can only be called inside ExposedDropdownMenuBox.
     */
    fun ExposedDropdownMenuBoxScope.TipeUsahaDropdown(
        tipeOpts: List<String>,
        tipeLbls: List<String>,
        perusahaanTipeUsaha: MutableState<String>,
        tipeExp: MutableState<Boolean>,
    ) {
        // Codes and labels are paired by index with zip, so both lists must keep the same order,
        // and zip drops any extras when their lengths differ. With no match, such as the initial
        // "", the field shows "Ritel / Umum" while the stored value stays "" until an item is
        // picked.
        val selectedLabel = tipeOpts
            .zip(tipeLbls)
            .find { it.first == getPerusahaanTipeUsaha(perusahaanTipeUsaha) }
            ?.second ?: "Ritel / Umum"
        // The read-only field is the menu anchor with PrimaryNotEditable, so tapping it opens the
        // menu rather than a keyboard; onValueChange does nothing.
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
        // Dismissing, for example by tapping outside, only closes the menu and keeps the current
        // selection.
        ExposedDropdownMenu(
            expanded = isTipeExpanded(tipeExp),
            onDismissRequest = { setTipeExpanded(tipeExp, false) },
        ) {
            // Picking an item stores its code such as "RETAIL" or "F&B", not the label, and closes
            // the menu.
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

    @Composable
    private fun PromoAndCompanyForm(
        scope: CoroutineScope,
        authRepository: AuthRepository,
        promoCode: MutableState<String>,
        isBusy: MutableState<Boolean>,
        promoValid: MutableState<Boolean>,
        promoStatus: MutableState<String?>,
        promoSoftwareName: MutableState<String?>,
        perusahaanNama: MutableState<String>,
        perusahaanSlogan: MutableState<String>,
        perusahaanAlamat: MutableState<String>,
        perusahaanTlp: MutableState<String>,
        perusahaanTipeUsaha: MutableState<String>,
        isPKP: MutableState<Boolean>,
        modifier: Modifier,
    ) {
        // Holds the promo row, the company fields, the type dropdown and the PKP checkbox, all
        // bound to the hoisted state passed in.
        Column(modifier = modifier) {
            Text("Informasi Perusahaan", fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(8.dp))

            // Promo Code
            Text("Kode Promo (opsional)", fontWeight = FontWeight.Medium, fontSize = 13.sp)
            Spacer(Modifier.height(4.dp))
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The promo field is disabled while busy, so the code cannot change during a
                // lookup.
                CustomInput(getPromoCode(promoCode), { onPromoCodeChange(promoCode, promoValid, promoStatus, it) }, "Kode Aktivasi Salesoft",
                    modifier = Modifier.weight(1f), enabled = !getIsBusy(isBusy), placeholder = "Masukkan kode promo jika ada")
                Spacer(Modifier.width(8.dp))
                // Cek needs a non-blank code that is not already valid and nothing busy; a code
                // that is already valid must be edited before it can be checked again.
                CustomOutlinedButton("Cek", {
                    // The check is launched on the screen's scope because lookupPromoCode is
                    // called from a coroutine; the click handler itself returns at once.
                    scope.launch {
                        lookupPromoCode(authRepository, promoCode, promoStatus, isBusy, promoValid, promoSoftwareName)
                    }
                }, enabled = !getIsBusy(isBusy) && getPromoCode(promoCode).isNotBlank() && !getPromoValid(promoValid),
                    contentDescription = "Validasi kode promo")
            }
            // The line's colour follows promoValid: primary for a valid code and the error colour
            // otherwise, including the in-progress message.
            getPromoStatus(promoStatus)?.let {
                Spacer(Modifier.height(4.dp))
                Text(it, color = if (getPromoValid(promoValid)) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error, fontSize = 11.sp)
            }
            // When promo is valid, show enterprise badge
            if (getPromoValid(promoValid)) {
                Spacer(Modifier.height(4.dp))
                Text("Tipe: Enterprise — Berlaku 1 Tahun", fontWeight = FontWeight.Bold, fontSize = 11.sp, color = MaterialTheme.colorScheme.primary)
            }

            Spacer(Modifier.height(12.dp))

            // Company details
            CustomInput(getPerusahaanNama(perusahaanNama), { onPerusahaanNamaChange(perusahaanNama, it) }, "Nama Toko/Perusahaan", Modifier.fillMaxWidth(), placeholder = "Nama toko atau perusahaan")
            Spacer(Modifier.height(8.dp))
            CustomInput(getPerusahaanSlogan(perusahaanSlogan), { onPerusahaanSloganChange(perusahaanSlogan, it) }, "Slogan", Modifier.fillMaxWidth(), placeholder = "Slogan toko untuk struk")
            Spacer(Modifier.height(8.dp))
            CustomInput(getPerusahaanAlamat(perusahaanAlamat), { onPerusahaanAlamatChange(perusahaanAlamat, it) }, "Alamat", Modifier.fillMaxWidth(), placeholder = "Alamat toko atau perusahaan")
            Spacer(Modifier.height(8.dp))
            CustomInput(getPerusahaanTlp(perusahaanTlp), { onPerusahaanTlpChange(perusahaanTlp, it) }, "Telepon", Modifier.fillMaxWidth(), placeholder = "Nomor telepon toko")
            Spacer(Modifier.height(8.dp))

            // Tipe Usaha dropdown
            val tipeExp = remember { mutableStateOf(false) }
            // The expanded flag uses plain remember and lives only in this composable, so an open
            // menu is closed after recreation; the two lists are index-aligned codes and labels.
            val tipeOpts = listOf("RETAIL", "MANUFAKTUR", "APOTEK", "BENGKEL", "ELEKTRONIK", "F&B")
            val tipeLbls = listOf("Ritel / Umum", "Manufaktur", "Apotek", "Bengkel", "Elektronik/HP", "F&B")
            // Every expand request is routed to toggleTipeExpanded, which flips the stored flag.
            ExposedDropdownMenuBox(isTipeExpanded(tipeExp), onExpandedChange = { toggleTipeExpanded(tipeExp, it) }, Modifier.fillMaxWidth()) {
                TipeUsahaDropdown(tipeOpts, tipeLbls, perusahaanTipeUsaha, tipeExp)
            }

            Spacer(Modifier.height(8.dp))
            // PKP toggle
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Checked value and change handler are passed positionally; each tick writes the
                // new value through onPKPChange.
                Checkbox(getIsPKP(isPKP), { onPKPChange(isPKP, it) })
                Text("PKP (PPN 11%)", fontSize = 12.sp)
            }
        }
    }

    /**
     * As an extension on AnimatedVisibilityScope it is only callable inside AnimatedVisibility;
     * the let skips CommonErrorBanner when the message is null, and every non-null status,
     * progress and success included, is shown through it.
     */
    @Composable
    private fun AnimatedVisibilityScope.StatusBanner(statusMsg: MutableState<String?>) {
        getStatusMsg(statusMsg)?.let { msg ->
            CommonErrorBanner(msg, Modifier.padding(vertical = 8.dp))
        }
    }

    /**
     * Stores the code as typed, with no trimming or length limit; validasi only checks that it is
     * not blank.
     */
    private fun onOtpCodeChange(otpCode: MutableState<String>, v: String) { otpCode.value = v }

    companion object {
        private const val CHECKED_SYMBOL = "✔"
        private const val UNCHECKED_SYMBOL = "☐"
    }
}

/**
 * Huruf pertama kata dijadikan kapital; sisa huruf dibiarkan seperti yang diketik user.
 * Kata kosong dikembalikan apa adanya.
 */
private fun normalizeProperCaseLambda61(it: String): CharSequence {
    // Char.uppercase() returns a String, which for some letters has more than one character, so
    // the result can be longer than the input.
    return if (it.length > 0) it[0].uppercase() + it.substring(1) else it
}

@Suppress("unused")
private fun <T : Throwable> rethrow(t: Throwable): RuntimeException {
    throw t
}
