package snr.keikopos.global

import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Shared spacing, corner and size values. */
object CommonUiDimens {
    val spacingXXs = 2.dp
    val spacingXs = 4.dp
    val spacingSm = 8.dp
    val spacingMd = 12.dp
    val spacingLg = 16.dp

    val cornerSm = 8.dp
    val cornerMd = 12.dp

    val borderRegular = 1.dp

    val textCaption = 12.sp

    /** Share of the window width a centred content column takes. */
    const val screenContentWidthFraction = 0.9f

    /** Width share of a small dialog on wide screens. */
    const val smallDialogFraction = 0.35f

    /** Same as [AppState.isWideScreen]; reading it in composition follows width changes. */
    fun isWideScreen(): Boolean = AppState.isWideScreen()
}
