/*
 * Supplies one shared composable that shows a navigator's current screen with an animated
 * transition of 400 ms per part. On wide screens the new screen slides in from a quarter of its
 * height below while fading in, and the old one slides a quarter up while fading out. Otherwise
 * the same motion runs horizontally.
 */
package snr.keikopos

import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.transitions.ScreenTransition
import snr.keikopos.global.AppState

internal object ComposableSingletons {
  /**
   * The transition lambda checks AppState.isWideScreen() each time a screen change animates, so
   * the direction follows the width at that moment.
   */
  public val navigatorContent: @Composable (Navigator) -> Unit =
      @Composable { navigator ->
        ScreenTransition(navigator = navigator,
        transition = {
            if (AppState.isWideScreen()) {
              (slideInVertically(tween(400)) { height -> height / 4 } +
                      fadeIn(tween(400))) togetherWith
                      (slideOutVertically(tween(400)) { height -> -height / 4 } +
                              fadeOut(tween(400)))
            } else {
              (slideInHorizontally(tween(400)) { width -> width / 4 } +
                      fadeIn(tween(400))) togetherWith
                  (slideOutHorizontally(tween(400)) { width -> -width / 4 } +
                          fadeOut(tween(400)))
            }
        })
      }
}
