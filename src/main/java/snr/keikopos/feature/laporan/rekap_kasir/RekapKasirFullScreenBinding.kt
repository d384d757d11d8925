/*
 * Shows the cashier recap as a Voyager screen. It uses the view model passed in, or else builds
 * one from the composition-local session manager and repository switcher. It then renders
 * RekapKasirScreen inside the scaling and gradient wrappers, and its back action pops the
 * navigator.
 */
package snr.keikopos.feature.laporan.rekap_kasir

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.LocalSessionManager
import snr.keikopos.global.CommonGradientBackground
import snr.keikopos.global.ResponsiveScaleBox

class RekapKasirFullScreenBinding(
    @Transient
    private val viewModel: RekapKasirViewModel? = null
) : Screen {

    @Composable
    override fun Content() {
        val navigator          = LocalNavigator.currentOrThrow
        val sessionManager     = LocalSessionManager.current
        val repositorySwitcher = LocalRepositorySwitcher.current

        // An injected view model takes precedence; otherwise remember keeps the one created here
        // across recompositions so its state is not rebuilt on every redraw.
        val vm = viewModel ?: remember {
            RekapKasirViewModel(
                sessionManager         = sessionManager,
                repositorySwitcher = repositorySwitcher,
            )
        }

        ResponsiveScaleBox {
            CommonGradientBackground {
                // Keying remember on the navigator keeps the same lambda instance while the
                // navigator is unchanged, so RekapKasirScreen sees a stable onBack.
                val onBack: () -> Unit = remember(navigator) {
                    { navigator.pop() }
                }
                RekapKasirScreen(viewModel = vm, onBack = onBack)
            }
        }
    }
}
