/*
 * Tracks and shows extra top-level windows for sales and restaurant orders. Each manager object
 * holds a Compose state map from a generated id to a screen. openWindow adds an entry, and
 * ChildWindows, called from a host composable, turns each entry into a Window whose close request
 * removes it again, so that one map drives both opening and closing.
 */
package snr.keikopos.desktop

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPosition
import androidx.compose.ui.window.rememberWindowState
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.Navigator
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.theme.KeikoTheme

/** Keeps the open child windows of one kind, each showing its own screen. */
open class ChildWindowManager(private val prefix: String) {
    /**
     * This is a snapshot state map, so adding or removing an entry recomposes any ChildWindows
     * that reads it.
     */
    private val windows = mutableStateMapOf<String, Screen>()
    private var counter = 0

    fun openWindow(screen: Screen): String {
        // The pre-increment makes the first id PJ-1 for the sales manager, then PJ-2; ids of
        // closed windows are never reused.
        val id = "$prefix-${++counter}"
        windows[id] = screen
        return id
    }

    fun getOpenWindowIds(): Set<String> = windows.keys

    fun closeWindow(id: String) {
        windows.remove(id)
    }

    internal fun screenOf(id: String): Screen? = windows[id]
}

object PenjualanWindowManager : ChildWindowManager("PJ")

object RestoOrderWindowManager : ChildWindowManager("RO")

/**
 * Composes one window per open id beside the main window, at the main window's place and size.
 * These windows sit outside `App()`, so they provide the theme and the two locals themselves.
 */
@Composable
internal fun ChildWindows(
    manager: ChildWindowManager,
    title: String,
    appWindowMetricsState: MutableState<AppWindowMetrics>,
    appWindowSizeState: MutableState<DpSize>,
) {
    /**
     * Reading the ids here makes this composable recompose whenever a window opens or closes.
     */
    manager.getOpenWindowIds().toList().forEach { id ->
        val screen = manager.screenOf(id) ?: return@forEach
        // key(id) ties the remembered window state to its id, so closing one window does not shift
        // another's state.
        key(id) {
            val metrics = appWindowMetricsState.value
            // The pixel position is divided by density to get dp, e.g. x 1200 at density 1.5 gives
            // 800.dp. The state is remembered, so later moves of the main window leave an open
            // child where it is.
            val state = rememberWindowState(
                position = WindowPosition((metrics.x / metrics.density).dp, (metrics.y / metrics.density).dp),
                size = appWindowSizeState.value,
            )
            Window(onCloseRequest = { manager.closeWindow(id) }, state = state, title = title) {
                KeikoTheme {
                    CompositionLocalProvider(
                        LocalSessionManager provides SessionManager.getInstance(),
                        LocalRepositorySwitcher provides RepositoryHelper.switcher,
                    ) {
                        // Each window gets its own Navigator rooted at the stored screen, so
                        // navigating inside it leaves the other windows alone.
                        Navigator(screen)
                    }
                }
            }
        }
    }
}

@Composable
fun PenjualanWindowHost(
    appWindowMetricsState: MutableState<AppWindowMetrics>,
    appWindowSizeState: MutableState<DpSize>,
) = ChildWindows(PenjualanWindowManager, "Penjualan", appWindowMetricsState, appWindowSizeState)

@Composable
fun RestoOrderWindowHost(
    appWindowMetricsState: MutableState<AppWindowMetrics>,
    appWindowSizeState: MutableState<DpSize>,
) = ChildWindows(RestoOrderWindowManager, "Order Restoran", appWindowMetricsState, appWindowSizeState)
