/*
 * Exposes the app version string and its integer version code as constants.
 */
package snr.keikopos

object BuildKonfig {
  val APP_VERSION: String = "5.5.1"
  val VERSION_CODE: Int = 551
}
