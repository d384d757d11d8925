package snr.keikopos.global

/**
 * Optional feature switch: on when the system property `keikopos.fitur.<name>` is "true".
 */
fun isFitur(name: String): Boolean = System.getProperty("keikopos.fitur.$name")?.toBoolean() == true
