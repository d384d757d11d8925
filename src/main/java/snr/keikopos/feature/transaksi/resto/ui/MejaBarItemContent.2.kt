package snr.keikopos.feature.transaksi.resto.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import snr.keikopos.db.entities.MejaEntity
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.successSoft

class MejaBarItemContent(
    private val items: List<MejaEntity>,
    private val selectedMeja: MejaEntity?,
    private val cartPerMeja: Map<Int?, List<CartItem>>,
    private val onSelectMeja: (MejaEntity) -> Unit,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // index must be within items, otherwise this throws.
        val meja = items[index]
        // A null selectedMeja never matches, so with nothing selected every table draws in its
        // unselected style.
        val isSelected = meja.id == selectedMeja?.id
        // A table with no entry in cartPerMeja shows a count of zero rather than failing.
        val itemCount = cartPerMeja[meja.id]?.size ?: 0
        // Status strings must match exactly; any other value, including different casing, falls
        // back to the theme outline color.
        val statusColor =
            when (meja.status) {
                "KOSONG" -> successSoft
                "TERISI" -> errorSoft
                "RESERVASI" -> orangeMaterial
                else -> MaterialTheme.colorScheme.outline
            }
        // Selected tables get the solid status color and a 2dp border; others get a 12% tint and a
        // faint 1dp border.
        Surface(
            modifier = Modifier.clickable { onSelectMeja(meja) },
            shape = MaterialTheme.shapes.medium,
            color = if (isSelected) statusColor else statusColor.copy(alpha = 0.12f),
            border = if (isSelected) BorderStroke(2.dp, statusColor) else BorderStroke(1.dp, statusColor.copy(alpha = 0.3f)),
            content =
                MejaBarCardContent(
                    meja = meja,
                    isSelected = isSelected,
                    statusColor = statusColor,
                    itemCount = itemCount,
                ),
        )
    }
}
