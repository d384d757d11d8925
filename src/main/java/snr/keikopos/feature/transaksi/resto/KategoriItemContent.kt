/*
 * Draws one category button in a lazy list, taking the category name from the item at the given
 * index and highlighting it when it matches the shared selected category.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.global.CustomOutlinedButton

class KategoriItemContent(
    private val items: List<Any>,
    private val selectedKategori: MutableState<String>
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        scope.apply {
            val i = index
            // Each item must be a String, and any other type throws here.
            val kategori = items[i] as String
            // Keyed on the category, so the same click action object is kept across recompositions
            // until the category at this index changes.
            val onClickAction = remember(kategori) { SelectKategoriAction(kategori, selectedKategori) }
            val textColor = if (selectedKategori.value == kategori)
                MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface
            val bgColor = if (selectedKategori.value == kategori)
                MaterialTheme.colorScheme.primary.copy(alpha = 0.1f) else MaterialTheme.colorScheme.surfaceVariant
            CustomOutlinedButton(
                text = kategori,
                onClick = onClickAction,
                color = textColor,
                containerColor = bgColor
            )
        }
    }
}
