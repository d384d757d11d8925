/*
 * Renders one row of the cash-count grid: a fixed-width denomination card, an "X", an editable
 * sheet-count field and a read-only formatted total for that denomination. The class holds the
 * list of (original index, denomination) pairs together with the view model and focus manager. The
 * grid calls invoke once per cell with a position in that list. Edits and key events go to handler
 * objects built with the original index, so they address the entry in viewModel.denominations and
 * not the position in items.
 */
package snr.keikopos.feature.laporan.hitung_kas

import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomInput
import snr.keikopos.global.formatThousandSeparator
import snr.keikopos.theme.successSoft

/**
 * Konten item grid denominasi (kartu + input + total).
 */
class HitungKasItemContent(
    private val items: List<Pair<Int, HitungKasViewModel.Denomination>>,
    private val viewModel: HitungKasViewModel,
    private val focusManager: FocusManager
) {
    /**
     * Index is a position in items, which may differ from the denomination's place in
     * viewModel.denominations; an index outside items throws IndexOutOfBoundsException.
     */
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // For example, if items is [(3, d)], index 0 gives originalIndex 3. The Done-or-Next
        // choice and every handler then use 3.
        val (originalIndex, denom) = items[index]

        // IntrinsicSize.Min bounds the row height to its tallest child, so the card's
        // fillMaxHeight matches that height instead of growing without limit. Width left after the
        // 90dp card, the "X" and the spacer is split 1:2 between the count field (weight 0.5) and
        // the total field (weight 1). Each remember reuses its handler across recompositions until
        // one of its keys changes. The IME shows Done only when originalIndex equals the last
        // index of viewModel.denominations, and Next otherwise.
        androidx.compose.foundation.layout.Row(
            modifier = Modifier.fillMaxWidth().height(IntrinsicSize.Min),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // 1. Kartu nominal denominasi
            Card(
                modifier = Modifier.width(90.dp).fillMaxHeight(),
                shape = MaterialTheme.shapes.small,
                colors =
                        CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.surfaceVariant
                        )
            ) {
                // The fixed 90dp width keeps the cards lined up across rows whatever the
                // denomination's length.
                DenominationCardContent(denom)
            }

            // Simbol X
            Text(
                    text = "X",
                    modifier = Modifier.padding(horizontal = 8.dp)
            )

            // 2. Input jumlah lembar
            CustomInput(
                value = denom.count,
                onValueChange = remember(viewModel, originalIndex) { AmountChangeHandler(viewModel, originalIndex) },
                placeholder = "lbr",
                modifier = Modifier.weight(0.5f).onPreviewKeyEvent(remember(originalIndex, viewModel, focusManager) { KeyPreviewHandler(originalIndex, viewModel, focusManager) }),
                keyboardOptions =
                        KeyboardOptions(
                                keyboardType = KeyboardType.Number,
                                imeAction =
                                        if (originalIndex == viewModel.denominations.lastIndex)
                                                ImeAction.Done
                                        else ImeAction.Next
                        ),
                keyboardActions = 
                        KeyboardActions(
                            onDone = remember(focusManager) { ImeDoneHandler(focusManager) },
                            onNext = remember(focusManager) { ImeNextHandler(focusManager) }
                        ),
                textAlign = TextAlign.End,
                contentDescription = "Jumlah lembar uang denominasi ini"
            )

            // The total is shown through formatThousandSeparator and is read-only, with one shared
            // DenominationTotalHandler as its change callback. It is not single-line, so a long
            // total can wrap, and the row's intrinsic height then grows the card to match.
            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            // 3. Kolom total (readonly) per denominasi.
            CustomInput(
                value = formatThousandSeparator(denom.total),
                onValueChange = remember { DenominationTotalHandler },
                placeholder = "Nominal",
                readOnly = true,
                singleLine = false,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.ExtraBold,
                customTextColor = successSoft,
                textAlign = TextAlign.End,
                contentDescription = "Total nominal per denominasi"
            )
        }
    }
}
