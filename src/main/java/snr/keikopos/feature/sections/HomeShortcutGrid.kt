/*
 * Builds the Home shortcut grid from a fixed list of shortcuts and checks each shortcut's access
 * against the user's rights. On narrow layouts, shortcuts without a screen factory are left out,
 * so "Hitung Kas" appears only on wide ones. A click first checks access, then either reports the
 * title to the parent on wide layouts or pushes a new screen instance on narrow ones. The title is
 * therefore the key the parent uses to choose its sub-screen.
 */
package snr.keikopos.feature.sections

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Calculate
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.HakAksesEntity
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.NavigationItem
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.tools.SettingScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.MenuCard
import snr.keikopos.global.ToastLevel
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet

/**
 * The Home shortcuts. On wide layouts a shortcut opens its screen inside Home (by its title); on
 * narrow ones it pushes the screen's full-screen binding. A shortcut without access shows a warning.
 */
@Composable
internal fun HomeShortcutGrid(
    sessionManager: SessionManager,
    onNavigate: (NavigationItem) -> Unit,
    wide: Boolean,
    hak: HakAksesEntity,
    onShowMessage: (String, ToastLevel) -> Unit,
    onSubScreenChange: (String) -> Unit,
) {
    val navigator = LocalNavigator.currentOrThrow
    // "Hitung Kas" always has access and has no factory. The filter keeps it only when the layout
    // is wide.
    val shortcuts = listOf(
        HomeShortcut("Barang", "Kelola data barang dan stok.", Icons.Default.Inventory2, primary, hak.hasPermission("Barang")) { BarangFullScreenBinding() },
        HomeShortcut("By Operasional", "Catat pengeluaran rutin operasional.", Icons.Outlined.Receipt, neonAqua, hak.hasPermission("ByOperasional")) { BiayaOperasionalFullScreenBinding() },
        HomeShortcut("Hitung Kas", "Hitung uang fisik di laci kas.", Icons.Outlined.Calculate, successSoft, true, null),
        HomeShortcut("Stok Opname", "Penyesuaian stok fisik vs sistem.", Icons.Default.Inventory, orangeMaterial, hak.hasPermission("Penyesuaian")) { StockOpnameFullScreenBinding() },
        HomeShortcut("Setting", "Pengaturan toko, printer dan koneksi.", Icons.Default.Settings, violet, hak.hasPermission("Setting")) { SettingScreen() },
    ).filter { wide || it.screen != null }

    // The number of columns is how many minimum-width cells fit. Ignoring spacing, about 700dp
    // gives 3 columns on wide layouts (220dp) and 4 on narrow ones (160dp). The grid's height is
    // capped at 1000dp.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = if (wide) 220.dp else 160.dp),
        modifier = Modifier.heightIn(max = 1000.dp),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        items(shortcuts) { item ->
            MenuCard(
                title = item.title,
                description = item.description,
                icon = item.icon,
                accentColor = item.color,
                onClick = {
                    when {
                        // Access is checked before layout, so a shortcut without access only shows
                        // a warning, wide or narrow.
                        !item.hasAccess -> onShowMessage("Anda tidak punya akses ke ${item.title}", ToastLevel.Warning)
                        // On wide layouts the title string is passed on as the sub-screen key, so
                        // renaming a title changes which sub-screen it selects.
                        wide -> onSubScreenChange(item.title)
                        else -> item.screen?.let { navigator.push(it()) }
                    }
                }
            )
        }
    }
}

/**
 * A shortcut's screen is a factory, so each push gets a new Screen. A null factory means the
 * shortcut has no full-screen binding.
 */
private class HomeShortcut(
    val title: String,
    val description: String,
    val icon: androidx.compose.ui.graphics.vector.ImageVector,
    val color: androidx.compose.ui.graphics.Color,
    val hasAccess: Boolean,
    val screen: (() -> Screen)?,
)
