/*
 * Holds prebuilt tooltip content: two text lambdas, each wrapped by a matching TooltipScope lambda
 * that shows it inside a PlainTooltip.
 */
package snr.keikopos.feature.transaksi.returbeli

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TooltipScope
import androidx.compose.runtime.Composable

/**
 * The opt-in is needed because PlainTooltip and TooltipScope are experimental Material 3 API.
 */
@OptIn(ExperimentalMaterial3Api::class)
object ComposableSingletonsReturBeliScreen {
	internal val lambda_1469712250: @Composable () -> Unit =
		{
			Text("Atur batch (Ctrl+B)")
		}

	/**
	 * The TooltipScope receiver lets this lambda fill a tooltip slot; it reuses the batch text
	 * lambda above.
	 */
	internal val lambda_250041960: @Composable TooltipScope.() -> Unit =
		{
			PlainTooltip(content = lambda_1469712250)
		}

	internal val lambda_830061119: @Composable () -> Unit =
		{
			Text("Hapus item (Del)")
		}

	internal val lambda_2027799891: @Composable TooltipScope.() -> Unit =
		{
			PlainTooltip(content = lambda_830061119)
		}
}
