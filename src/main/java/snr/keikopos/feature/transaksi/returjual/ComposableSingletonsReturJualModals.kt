/*
 * Keeps two search-icon composables as fixed lambda values so each use passes the same instance;
 * both draw the default search icon with no content description.
 */
package snr.keikopos.feature.transaksi.returjual

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsReturJualModals {
  internal val searchIcon: @Composable () -> Unit = { Icon(
      
      imageVector = Icons.Default.Search,
      contentDescription = null )
      }

  internal val searchIconSecond: @Composable () -> Unit = { Icon(
      
      imageVector = Icons.Default.Search,
      contentDescription = null )
      }
}
