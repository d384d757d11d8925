package snr.keikopos

/** What the program runs on; desktop here, with a hardware keyboard. */
class Platform(val name: String, val hasHardwareKeyboard: Boolean)

fun getPlatform(): Platform = Platform("Desktop Java ${System.getProperty("java.version")}", true)
