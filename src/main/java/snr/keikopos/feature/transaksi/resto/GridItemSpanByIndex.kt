/*
 * Adapts a per-item span function to the index-based span callback of a lazy grid by looking up
 * the item at each index.
 */
package snr.keikopos.feature.transaksi.resto

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

@OptIn(androidx.compose.foundation.ExperimentalFoundationApi::class)
class GridItemSpanByIndex(
    private val span: (LazyGridItemSpanScope, Any) -> GridItemSpan,
    private val items: List<Any>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int
    ): GridItemSpan {
        // An index outside the bounds of items throws here.
        return span(scope, items[index])
    }
}
