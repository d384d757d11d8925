/*
 * Holds two stored composable lambdas that each draw the default search icon, ready to pass into
 * an icon slot.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

object ComposableSingletonsReturBeliModals {
	internal val lambda_309836800: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Default.Search,
				contentDescription = null,
			)
		}

	/**
	 * Same as the lambda above; a null contentDescription marks the icon as decorative, so
	 * accessibility services skip it.
	 */
	internal val lambda_1382912709: @Composable () -> Unit =
		{
			Icon(
				imageVector = Icons.Default.Search,
				contentDescription = null,
			)
		}
}
