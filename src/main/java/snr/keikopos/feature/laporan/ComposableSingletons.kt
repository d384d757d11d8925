/*
 * Holds three identical composable lambdas, each showing the default search icon, stored as values
 * so each instance is reused rather than rebuilt.
 */
package snr.keikopos.feature.laporan

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object `ComposableSingletons$ReportFilterDialogKt` {
  /**
   * The icon is decorative only: contentDescription is null, so accessibility services skip it.
   */
  internal val `lambda$1342190929`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val `lambda$1684613808`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }

  internal val `lambda$2027036687`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Default.Search, contentDescription = null)
  }
}
