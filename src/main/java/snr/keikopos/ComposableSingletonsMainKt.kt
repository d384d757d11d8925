/*
 * Builds the desktop application's main window and decides when the rest of the app may appear.
 * The application lambda sets two AppState flags and keeps the session, readiness, dialog and
 * window-size values in remembered MutableStates. Once the window exists, one effect sets its
 * icon, fits it to the screen's usable area and attaches a resize listener that calls
 * updateWindowMetrics. A second effect loads the SessionManager, and only after that succeeds are
 * the window hosts and App shown. A close request is turned into a warning dialog while any
 * penjualan window is still open.
 */
package snr.keikopos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.ApplicationScope
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.rememberWindowState
import snr.keikopos.data.AppSettingService
import snr.keikopos.data.SessionManager
import snr.keikopos.desktop.AppWindowMetrics
import snr.keikopos.desktop.PenjualanWindowHost
import snr.keikopos.desktop.RestoOrderWindowHost

internal object `ComposableSingletons$MainKt` {

    /**
     * Converts the AWT window's pixel size into the shared states. The wide-screen threshold is
     * scaled by density: 800 dp at 120 dpi (density 1.25) becomes 1000 px, so a 1366 px wide
     * window counts as wide. The method runs once at startup and again on every resize, so both
     * states always follow the live window.
     */
    private fun updateWindowMetrics(
        thresholdDp: Int,
        density: Float,
        window: java.awt.Window,
        appWindowSizeState: MutableState<DpSize>,
        appWindowMetricsState: MutableState<AppWindowMetrics>,
    ) {
        // Update AppState
        val thresholdPx = (thresholdDp * density).toInt()
        // The comparison is strict, so a width exactly equal to the threshold is not wide.
        snr.keikopos.global.AppState.setWideScreen(window.width > thresholdPx)

        // Update Compose State
        appWindowSizeState.value =
            DpSize(
                width = (window.width / density).dp,
                height = (window.height / density).dp
            )

        // Raw pixel position and size are stored with the density, so consumers can do their own
        // pixel and dp conversion.
        appWindowMetricsState.value =
            AppWindowMetrics(
                x = window.x,
                y = window.y,
                widthPx = window.width,
                heightPx = window.height,
                density = density,
            )
    }

    /**
     * These fixed text lambdas are passed as the dialog's button content, title and body below.
     */
    internal val `lambda$-803436756`: @Composable RowScope.() -> Unit = {
        Text("Tutup Penjualan")
    }

    internal val `lambda$1766688302`: @Composable RowScope.() -> Unit = {
        Text("Batal")
    }

    internal val `lambda$204025907`: @Composable () -> Unit = {
        Text("Penjualan Masih Terbuka")
    }

    internal val `lambda$1489088436`: @Composable () -> Unit = {
        Text("Ada transaksi penjualan aktif. Tutup penjualan dulu sebelum menutup aplikasi.")
    }

    /**
     * The remember blocks keep their state across recompositions, but the two AppState setters run
     * again on every recomposition of this lambda.
     */
    internal val `lambda$1904172980`: @Composable ApplicationScope.() -> Unit = {
        val service = remember { AppSettingService() }

        snr.keikopos.global.AppState.setHardwareKeyboardAvailable(true)
        snr.keikopos.global.AppState.setBluetoothPermissionGranted(true)

        val sessionManagerState = remember {
            // This stays null until the SessionManager has loaded. Together with the ready flag,
            // it gates the main content.
            mutableStateOf<SessionManager?>(null)
        }
        val isAppReadyState = remember {
            mutableStateOf(false)
        }
        val windowVisibleState = remember {
            mutableStateOf(true)
        }

        val showPenjualanOpenDialogState = remember { mutableStateOf(false) }

        val initialDpi = java.awt.Toolkit.getDefaultToolkit().screenResolution
        val initialDensity = initialDpi / 96f
        val initialWidthPx = 1366
        val initialHeightPx = 768
        val appWindowSizeState = remember {
            // These are placeholder values. They are replaced by the first updateWindowMetrics
            // call once the window exists. The density comes from screen dpi divided by 96, so 144
            // dpi gives 1.5.
            mutableStateOf(DpSize((1366).dp, (768).dp))
        }
        val appWindowMetricsState = remember {
            mutableStateOf(
                AppWindowMetrics(
                    x = 0,
                    y = 0,
                    widthPx = initialWidthPx,
                    heightPx = initialHeightPx,
                    density = initialDensity,
                ),
            )
        }

        val windowVisible = windowVisibleState.value

        val windowState = rememberWindowState(
            width = 1366.dp,
            height = 768.dp,
        )

        Window(
            onCloseRequest = remember(this) {
                {
                // While any penjualan window is open, closing is refused and the dialog is shown
                // instead. Confirming the dialog closes those windows but does not exit, so the
                // user must ask to close again.
                if (snr.keikopos.desktop.PenjualanWindowManager.getOpenWindowIds().isNotEmpty()) {
                    showPenjualanOpenDialogState.value = true
                } else {
                    try {
                        // Any failure while stopping the server is swallowed, so exitApplication
                        // is still reached.
                        if (snr.keikopos.services.ServerManager.isRunning()) {
                            snr.keikopos.services.ServerManager.stopServer()
                        }
                    } catch (e: Exception) {
                        // Ignore
                    }
                    exitApplication()
                }
            }
            },
            state = windowState,
            visible = windowVisible,
            title = "KeikoPOS"
        ) {
            val window = this.window
            // Keyed on the AWT window, so icon, sizing and listener setup run once per window
            // instance rather than on every recomposition.
            LaunchedEffect(window) {
                // Set the window icon
                try {
                    // Transparent 16x16 placeholder, also used when the icon resource is missing
                    val emptyIcon = java.awt.image.BufferedImage(16, 16, java.awt.image.BufferedImage.TYPE_INT_ARGB)
                    // The stream is null when app_icon.png is not on the classpath, which leads to
                    // the placeholder branch.
                    val iconStream = Thread.currentThread().contextClassLoader.getResourceAsStream("app_icon.png")
                    if (iconStream != null) {
                        val mainIcon = javax.imageio.ImageIO.read(iconStream)
                        
                    // Scaled copies of the icon
                    val iconSizes = arrayOf(32, 48, 128)
                    // The list holds the transparent placeholder followed by the 32, 48 and 128 px
                    // scaled copies. The platform picks whichever size it needs from the list.
                    val icons = ArrayList<java.awt.Image>()
                    
                    // First element is the transparent placeholder
                    icons.add(emptyIcon)

                    for (size in iconSizes) {
                         icons.add(mainIcon.getScaledInstance(size, size, java.awt.Image.SCALE_SMOOTH))
                    }
                        window.setIconImages(icons)

                    } else {
                         window.setIconImage(emptyIcon) // Fallback
                    }
                } catch (e: Exception) {
                    // Icon errors are only printed, so the window sizing below still runs.
                    e.printStackTrace()
                }

                // ---------------------------------------------------------
                // WINDOW MODE LOGIC (MAXIMIZED WITH MARGIN)
                // ---------------------------------------------------------
                val gc = window.graphicsConfiguration
                // Bounds are those of the screen the window is on. The insets cover areas such as
                // taskbars that the window should not overlap.
                val bounds = gc.bounds
                val insets = java.awt.Toolkit.getDefaultToolkit().getScreenInsets(gc)

                // With a margin of 0, the window fills the usable area exactly. For example, a
                // 1920x1080 screen with a 40 px bottom inset gives a 1920x1040 window at (0,0).
                val marginPx = 0

                // ukuran jendela = layar - inset - margin
                val x = bounds.x + insets.left + marginPx
                val y = bounds.y + insets.top + marginPx
                val w = bounds.width  - insets.left - insets.right  - (marginPx * 2)
                val h = bounds.height - insets.top  - insets.bottom - (marginPx * 2)

                window.setLocation(x, y)
                // A minimum of 900x600 is enforced, so on a smaller usable area the window can
                // extend past it.
                window.setSize(
                    w.coerceAtLeast(900),
                    h.coerceAtLeast(600)
                )
                
                // Initialize width constraint
                try {
                    val dpi = java.awt.Toolkit.getDefaultToolkit().screenResolution
                    val density = dpi / 96f
                    val thresholdDp = 800
                    
                    // This call is needed because the listener only fires on later resizes.
                    // Density and threshold are captured once here, so moving the window to a
                    // screen with a different dpi does not change them.
                    updateWindowMetrics(thresholdDp, density, window, appWindowSizeState, appWindowMetricsState)

                    window.addComponentListener(
                        object : java.awt.event.ComponentAdapter() {
                            override fun componentResized(e: java.awt.event.ComponentEvent) {
                                updateWindowMetrics(thresholdDp, density, window, appWindowSizeState, appWindowMetricsState)
                            }
                        },
                    )
                } catch (throwable: Throwable) {
                    // Ignore
                }

            }

            // Runs once while this window content stays composed. The session manager is stored
            // before the ready flag is set, so the gate never sees ready with a null manager.
            LaunchedEffect(Unit) {
                try {
                   val sm = SessionManager.getInstance()
                   sm.refreshLocalData()
                   sessionManagerState.value = sm
                   isAppReadyState.value = true
                } catch (e: Exception) {
                    // On failure, the ready flag stays false and the spinner remains on screen
                    // with no retry.
                    println("CRITICAL ERROR: ${e.message}")
                    e.printStackTrace()
                }
            }

            if (showPenjualanOpenDialogState.value) {
                AlertDialog(
                    onDismissRequest = remember { { showPenjualanOpenDialogState.value = false } },
                    confirmButton = {
                        TextButton(
                            onClick = remember {
                                {
                                    showPenjualanOpenDialogState.value = false
                                    // A snapshot of the open ids is taken first, so the loop does
                                    // not iterate the live collection while windows are being
                                    // closed.
                                    val ids = snr.keikopos.desktop.PenjualanWindowManager.getOpenWindowIds().toList()
                                    ids.forEach { id ->
                                        snr.keikopos.desktop.PenjualanWindowManager.closeWindow(id)
                                    }
                                }
                            },
                            content = `lambda$-803436756`,
                        )
                    },
                    dismissButton = {
                        TextButton(
                            onClick = remember { { showPenjualanOpenDialogState.value = false } },
                            content = `lambda$1766688302`,
                        )
                    },
                    title = `lambda$204025907`,
                    text = `lambda$1489088436`,
                )
            }

            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center,
            ) {
                // Both checks must pass before any host or App is composed.
                if (isAppReadyState.value && sessionManagerState.value != null) {
                    // Both hosts receive the same state objects that the resize listener keeps
                    // updating.
                    PenjualanWindowHost(
                        appWindowMetricsState = appWindowMetricsState,
                        appWindowSizeState = appWindowSizeState,
                    )
                    RestoOrderWindowHost(
                        appWindowMetricsState = appWindowMetricsState,
                        appWindowSizeState = appWindowSizeState,
                    )
                    App()
                } else {
                    // Shown until session loading succeeds, and indefinitely if loading fails.
                    CircularProgressIndicator()
                }
            }
        }
    }
}
