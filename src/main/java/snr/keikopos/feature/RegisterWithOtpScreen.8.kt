package snr.keikopos.feature

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.shared.repository.AuthRepository

class RegisterWithOtpScreen : Screen {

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
        perusahaanNama: MutableState<String?>,
        perusahaanSlogan: MutableState<String?>,
        perusahaanAlamat: MutableState<String?>,
        perusahaanTlp: MutableState<String?>,
        perusahaanTipeUsaha: MutableState<String?>,
        isPKP: MutableState<Boolean>,
        isWideScreen: State<Boolean>,
        statusMsg: MutableState<String?>,
        otpCooldown: MutableState<Int?>,
        otpCooldownMax: Int,
        otpSent: MutableState<Boolean>,
        otpCode: MutableState<String?>
    ) {
        // The width fraction comes from this fresh query, not from the isWideScreen state passed
        // in, which is only forwarded to the body.
        val isWide = CommonUiDimens.isWideScreen()
        // On wide screens the card takes half the width, otherwise all of it; the 16dp padding
        // applies after the fraction, so it sits inside that share.
        CommonSurfaceCard(
            modifier = Modifier.fillMaxWidth(fraction = if (isWide) 0.5f else 1.0f).padding(16.dp)
        ) {
            // Every state holder is forwarded unchanged, so the body reads and writes the same
            // form, promo and OTP state the caller owns.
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
}

/**
 * Huruf pertama kata dijadikan kapital; sisa huruf dibiarkan seperti yang diketik user.
 * Kata kosong dikembalikan apa adanya.
 */
private fun normalizeProperCaseLambda61(it: String): CharSequence {
    // Only the first char is uppercased and the rest kept as typed, so "mcDonald" gives
    // "McDonald"; uppercase() returns a String because some chars map to more than one.
    return if (it.length > 0) it[0].uppercase() + it.substring(1) else it
}

/**
 * The declared RuntimeException return type lets callers write "throw rethrow(t)" while the
 * function itself always throws t.
 */
@Suppress("unused")
private fun <T : Throwable> rethrow(t: Throwable): RuntimeException {
    throw t
}
