package snr.keikopos.feature.tools

import androidx.compose.runtime.MutableState

/** Opens the account search: sets the caller's flag; the caller closes it. */
class ShowCariAkunAction(private val showCariAkun: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showCariAkun.value = true
    }
}
