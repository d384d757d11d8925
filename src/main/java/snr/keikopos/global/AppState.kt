package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import snr.keikopos.util.logToFile

/** Process-wide UI facts set by the window (width, keyboard, bluetooth) and the security gate. */
object AppState {
    private val wideScreen = mutableStateOf(true)
    private val hardwareKeyboard = mutableStateOf(true)
    private val bluetoothPermissionGranted = mutableStateOf(false)

    val securityViewModel = SecurityViewModel()

    /** Whether bluetooth printers may be listed; observed by the printer screen. */
    val bluetoothPermissionGrantedState: State<Boolean> get() = bluetoothPermissionGranted

    fun setWideScreen(value: Boolean) {
        wideScreen.value = value
    }

    fun isWideScreen(): Boolean = wideScreen.value

    /** The window width class as state, so readers recompose when it changes. */
    fun isWideScreenState(): State<Boolean> = wideScreen

    fun setHardwareKeyboardAvailable(value: Boolean) {
        hardwareKeyboard.value = value
    }

    fun isHardwareKeyboardAvailable(): Boolean = hardwareKeyboard.value

    fun setBluetoothPermissionGranted(value: Boolean) {
        bluetoothPermissionGranted.value = value
    }
}

/**
 * Gate in front of panels and actions that need a permission. The signed-in user's check is set
 * through [permissionChecker] at login; until then every gated panel stays closed.
 */
class SecurityViewModel {
    /** Answers whether the current user holds one permission key; null = nobody signed in. */
    var permissionChecker: ((String) -> Boolean)? by mutableStateOf<((String) -> Boolean)?>(null)

    /** True when [actions] is empty or the user holds at least one of them. */
    fun isAllowed(actions: Collection<String>): Boolean {
        val checker = permissionChecker ?: return false
        return actions.isEmpty() || actions.any(checker)
    }

    // Last refused title, so a refused panel is logged once, not on every recomposition.
    @Volatile
    private var lastDenied: String? = null

    fun onDenied(title: String) {
        if (lastDenied == title) return
        lastDenied = title
        logToFile("Security", "Akses ditolak: $title")
    }

    /**
     * Runs [block] (a panel's content, or an action) only when [isAllowed]. Inline, so it wraps
     * composable content as well as plain callbacks.
     */
    inline fun require(title: String, actions: Collection<String>, block: () -> Unit) {
        if (isAllowed(actions)) block() else onDenied(title)
    }
}
