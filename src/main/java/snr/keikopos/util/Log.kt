package snr.keikopos.util

import java.io.File

private val logLock = Any()

/**
 * Appends "yyyy-MM-dd HH:mm:ss [tag] message" to the program log (system property
 * `keikopos.log.path`, else ~/.keikopos/keikopos.log) and prints it. A failing write is ignored.
 */
fun logToFile(tag: String, message: String) {
    val line = "${DateTimeUtils.getCurrentDateTimeString()} [$tag] $message"
    println(line)
    try {
        val file = File(System.getProperty("keikopos.log.path")
            ?: File(System.getProperty("user.home"), ".keikopos/keikopos.log").path)
        synchronized(logLock) {
            file.parentFile?.mkdirs()
            file.appendText(line + System.lineSeparator())
        }
    } catch (_: Exception) {
    }
}
