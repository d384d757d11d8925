/*
 * Stores tooltip composables as fixed lambdas, pairing each label text with a plain tooltip that
 * shows it.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable

object ComposableSingletonsReturJualScreen {
  internal val deleteItemTooltipText: @Composable () -> Unit = { Text("Hapus item (Del)") }

  /**
   * Passes the stored text lambda as content, so each tooltip reuses that one instance.
   */
  internal val deleteItemTooltip: @Composable TooltipScope.() -> Unit = { PlainTooltip(content = deleteItemTooltipText, ) }

  internal val batchTooltipText: @Composable () -> Unit = { Text("Atur batch (Ctrl+B)") }

  internal val batchTooltip: @Composable TooltipScope.() -> Unit = { PlainTooltip(content = batchTooltipText, ) }
}
