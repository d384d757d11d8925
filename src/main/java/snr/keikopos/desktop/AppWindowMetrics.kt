package snr.keikopos.desktop

/** The main window's bounds in screen pixels with its density, for placing child windows. */
data class AppWindowMetrics(
    val x: Int,
    val y: Int,
    val widthPx: Int,
    val heightPx: Int,
    val density: Float,
)
