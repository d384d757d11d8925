package snr.keikopos.global

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf

/** Process-wide UI facts set by the window (width, keyboard, bluetooth). */
object AppState {
    private val wideScreen = mutableStateOf(true)
    private val hardwareKeyboard = mutableStateOf(true)
    private val bluetoothPermissionGranted = mutableStateOf(false)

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
