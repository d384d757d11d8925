/*
 * Builds one cell of the cash-count grid and the callbacks its fields can use. DenominationItem
 * wraps a denomination and its index into HitungKasItemContent, then calls the result for this
 * grid item. The handler classes are function objects that can stand where a lambda is expected.
 * AmountChangeHandler passes typed text to HitungKasViewModel.updateCount. KeyPreviewHandler and
 * the two IME handlers move or clear focus through the FocusManager.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import snr.keikopos.global.formatThousandSeparator

/** One grid cell of the cash count: the row of [HitungKasItemContent] for [denom]. */
@Composable
fun LazyGridItemScope.DenominationItem(
    index: Int,
    denom: HitungKasViewModel.Denomination,
    viewModel: HitungKasViewModel,
    focusManager: FocusManager
) {
    // Keyed on all four arguments, so the content is built again only when one of them changes.
    // For example, a count edit produces a new Denomination copy.
    val content = remember(index, denom, viewModel, focusManager) {
        HitungKasItemContent(listOf(index to denom), viewModel, focusManager)
    }
    // Called with this grid item scope and 0; the list built above holds exactly one entry.
    content(this, 0)
}

/** The nominal shown on the denomination card. */
@Composable
fun DenominationCardContent(denom: HitungKasViewModel.Denomination) {
    Box(Modifier.fillMaxSize().padding(4.dp), contentAlignment = Alignment.Center) {
        Text(
            text = formatThousandSeparator(denom.nominal.toDouble()),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/** Stores the typed piece count of the denomination at [index]. */
class AmountChangeHandler(
    private val viewModel: HitungKasViewModel,
    private val index: Int
) : (String) -> Unit {
    /**
     * updateCount keeps only the digits, so typing "1.5" stores "15".
     */
    override fun invoke(value: String) = viewModel.updateCount(index, value)
}

/** Enter and Down go to the next count field, Up to the previous one; Enter on the last one leaves the grid. */
class KeyPreviewHandler(
    private val index: Int,
    private val viewModel: HitungKasViewModel,
    private val focusManager: FocusManager
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down events act. Key-up returns false and passes on, so one press moves focus
        // once, not twice.
        if (event.type != KeyEventType.KeyDown) return false
        return when (event.key) {
            Key.Enter, Key.NumPadEnter -> {
                // The list always has one entry per nominal, so with ten nominals index 9 is the
                // last. There, Enter clears focus instead of moving on.
                if (index == viewModel.denominations.lastIndex) focusManager.clearFocus()
                else focusManager.moveFocus(FocusDirection.Next)
                // Enter is always consumed, so the field never receives it.
                true
            }
            // moveFocus returns whether focus actually moved. An arrow key is therefore consumed
            // only when there was a field to move to.
            Key.DirectionDown -> focusManager.moveFocus(FocusDirection.Next)
            Key.DirectionUp -> focusManager.moveFocus(FocusDirection.Previous)
            else -> false
        }
    }
}

/**
 * Handles the soft keyboard's Done action by clearing focus; the scope argument is not used.
 */
class ImeDoneHandler(private val focusManager: FocusManager) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) = focusManager.clearFocus()
}

/**
 * Handles the soft keyboard's Next action by moving to the next focusable field, like Enter in
 * KeyPreviewHandler.
 */
class ImeNextHandler(private val focusManager: FocusManager) : (KeyboardActionScope) -> Unit {
    override fun invoke(scope: KeyboardActionScope) {
        focusManager.moveFocus(FocusDirection.Next)
    }
}

/** The per-denomination total is read-only: edits are ignored. */
object DenominationTotalHandler : (String) -> Unit {
    override fun invoke(value: String) = Unit
}
