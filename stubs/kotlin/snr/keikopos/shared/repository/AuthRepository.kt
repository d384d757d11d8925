/*
 * STAND-IN for the maker's cloud sign-in and licence service (master login, registration with OTP,
 * OTP by email/WhatsApp, activation-code lookup, database upload). The real service is not
 * reachable from this project, so every call here ALWAYS REFUSES: it returns a failure carrying
 * the message below, never a success, a user or a key. Runs and tests begin behind it with a
 * company, users and access levels put into the local database.
 */
package snr.keikopos.shared.repository

/** The refusal every call returns. */
const val CLOUD_REFUSAL_MESSAGE = "Layanan cloud tidak tersedia"

/** Tenant account as the cloud would return it. */
data class MasterUser(
    val uid: String? = null,
    val email: String? = null,
    val nama: String? = null,
    val type: String? = null,
    val expired: String? = null,
    val registered: String? = null,
)

data class AuthResult(
    val success: Boolean,
    val message: String,
    val user: MasterUser? = null,
)

data class ActivationLookupResult(
    val success: Boolean,
    val softwareName: String? = null,
    val error: String? = null,
)

data class OtpResult(
    val success: Boolean,
    val message: String,
)

data class UploadResult(
    val success: Boolean,
    val message: String,
)

class AuthRepository {

    /** Master (tenant) login with email and password. */
    fun loginMaster(email: String, password: String): AuthResult =
        AuthResult(success = false, message = CLOUD_REFUSAL_MESSAGE)

    /** Looks up a promo/activation code. */
    fun lookupActivation(code: String): ActivationLookupResult =
        ActivationLookupResult(success = false, error = CLOUD_REFUSAL_MESSAGE)

    fun sendOtp(email: String, otp: String): OtpResult =
        OtpResult(success = false, message = CLOUD_REFUSAL_MESSAGE)

    fun sendWhatsAppOtp(phone: String, otp: String): OtpResult =
        OtpResult(success = false, message = CLOUD_REFUSAL_MESSAGE)

    fun registerWithOtp(
        email: String,
        password: String,
        nama: String,
        otpCode: String,
        hakAkses: List<String>,
        type: String,
        perusahaanNama: String,
        perusahaanSlogan: String,
        perusahaanAlamat: String,
        perusahaanTlp: String,
        perusahaanIsPKP: Boolean,
        perusahaanTipeUsaha: String,
        promoCode: String?,
        promoSoftwareName: String?,
    ): AuthResult = AuthResult(success = false, message = CLOUD_REFUSAL_MESSAGE)

    /** Uploads the whole local database file for a move to the cloud. */
    fun uploadDatabase(email: String, data: ByteArray): UploadResult =
        UploadResult(success = false, message = CLOUD_REFUSAL_MESSAGE)
}
