package snr.keikopos.feature

import androidx.compose.runtime.MutableState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.delay
import snr.keikopos.data.HakAksesKeys
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.shared.repository.AuthRepository

class RegisterWithOtpScreen : Screen {

    // ==================== REGISTER ====================

    // Validates the form, registers the user with the OTP, seeds the local database,
    // stores the session and then moves on to the login screen.
    private suspend fun executeRegisterWithOtp(
        authRepository: AuthRepository,
        navigator: Navigator,
        email: MutableState<String>,
        statusMsg: MutableState<String>,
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
        promoSoftwareName: MutableState<String>,
    ) {
        // Stops before the busy flag is set, so a failed validation leaves the form usable and
        // makes no network call.
        if (!validasi(email, statusMsg, password, perusahaanNama, otpSent, otpCode)) return
        setIsBusy(isBusy, true)
        setStatusMsg(statusMsg, "Mendaftarkan user menggunakan OTP...")
        try {
            setIsBusy(isBusy, true)
            setStatusMsg(statusMsg, "Memverifikasi OTP dan mendaftarkan...")
            // A valid promo code switches the registration to the "Enterprise" type; otherwise it
            // is "Small".
            val regType = if (getPromoValid(promoValid)) "Enterprise" else "Small"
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
            val user = result.user
            if (result.success && user != null) {
                setStatusMsg(statusMsg, "Inisialisasi database lokal...")
                // Seeding runs only after the server reports success with a user, so a rejected
                // OTP leaves the local database untouched.
                DbSeeder.seedNewTenant(DatabaseHelper.database, RepositoryHelper.switcher)
                SessionManager.getInstance().apply {
                    muEmail = getEmail(email)
                    muPassword = getPassword(password)
                    // A missing type from the server falls back to "Small", the same value used
                    // for a non-promo registration.
                    muType = user.type ?: "Small"
                    muNama = user.nama
                    muExpired = user.expired
                    muRegistered = user.registered
                    id = user.uid
                }
                setStatusMsg(statusMsg, "Registrasi berhasil. Mengalihkan...")
                // Keeps the success message visible for 1.2 seconds before the screen is replaced.
                delay(1200L)
                navigator.replace(LoginMasterScreen())
            } else {
                setStatusMsg(statusMsg, result.message)
            }
        } catch (e: Exception) {
            // Errors from registration, seeding or navigation all end up here and are shown with
            // the exception message.
            setStatusMsg(statusMsg, "Terjadi kesalahan: ${e.message}")
        } finally {
            // Always runs, so the form is unlocked after success, a failed result or an exception;
            // on success the navigator has already replaced this screen by then.
            setIsBusy(isBusy, false)
        }
    }

}
