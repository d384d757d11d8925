/*
 * Renders one category filter chip in a lazy list, taking its category string by index from items.
 * It marks the chip selected when that string equals selectedCategory's current value. The shared
 * selectedCategory and currentPage states are handed to CategoryClickAction, which handles the
 * click.
 */
package snr.keikopos.feature.shared

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import snr.keikopos.data.TipeProdukLabels

class CategoryChipItem(
    private val items: List<String>,
    private val selectedCategory: MutableState<String>,
    private val currentPage: MutableIntState
) {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun Item(
        scope: LazyItemScope,
        index: Int
    ) {
        val tipe = items[index]
        // Reading selectedCategory.value during composition makes every chip recompose when the
        // selection changes, so only the matching chip shows as selected.
        val isSelected = tipe == selectedCategory.value
        // Categories without an entry in TipeProdukLabels.map show their raw string, e.g. a tipe
        // missing from the map is displayed as-is.
        val tipeLabel = TipeProdukLabels.map[tipe] ?: tipe
        // Keyed on tipe only, so the same handler instance survives recomposition until this
        // slot's category string changes.
        val onClick = remember(tipe) {
            CategoryClickAction(
                tipe = tipe,
                selectedCategory = selectedCategory,
                currentPage = currentPage
            )
        }
        FilterChip(
            selected = isSelected,
            onClick = onClick,
            label = { ChipLabelContent(tipeLabel, isSelected).Content() },
            leadingIcon = if (isSelected) {
                { Icon(Icons.Default.Check, contentDescription = null) }
            } else {
                null
            },
            shape = RoundedCornerShape(50),
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = MaterialTheme.colorScheme.primary,
                selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
                selectedLeadingIconColor = MaterialTheme.colorScheme.onPrimary
            )
        )
    }
}
