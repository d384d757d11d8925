/*
 * Lists the five main-screen sections, each with its display title and Material icon. Declaration
 * order fixes the ordinals and the order in which the entries are listed.
 */
package snr.keikopos.feature

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.Build
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.ui.graphics.vector.ImageVector

/** The sections of the main screen. */
enum class NavigationItem(val title: String, val icon: ImageVector) {
    Home("Home", Icons.Default.Home),
    MasterData("Master Data", Icons.Default.Inventory),
    Transaksi("Transaksi", Icons.Default.PointOfSale),
    Laporan("Laporan", Icons.Default.Assessment),
    Tools("Tools", Icons.Default.Build),
}
