/*
 * Shows the master-data area: a grid of menu cards filtered by the signed-in user's access rights,
 * and the management screen for whichever card is picked. MasterDataSection keeps the picked title
 * as a nullable string. Null shows MasterMenuGrid; any other value shows the screen keyed by that
 * title. Each screen's onBack and the system back handler set it back to null. On narrow layouts
 * most picks are pushed onto the Voyager navigator as full-screen bindings instead, so the inline
 * state changes only on wide layouts. MasterMenuGrid builds its cards from the session's access
 * object and the company's business type, then hands the chosen title back through onNavigate.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.outlined.Handshake
import androidx.compose.material.icons.outlined.LocalShipping
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow

import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.coa.CoAFullScreenBinding
import snr.keikopos.feature.akuntansi.coa.CoAScreen
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountFullScreenBinding
import snr.keikopos.feature.akuntansi.connected_account.ConnectedAccountScreen
import snr.keikopos.feature.master.BarangFullScreenBinding
import snr.keikopos.feature.master.BarangScreen
import snr.keikopos.feature.master.BiayaFullScreenBinding
import snr.keikopos.feature.master.BiayaScreen
import snr.keikopos.feature.master.CustomerFullScreenBinding
import snr.keikopos.feature.master.CustomerScreen
import snr.keikopos.feature.master.EDCFullScreenBinding
import snr.keikopos.feature.master.EDCScreen
import snr.keikopos.feature.master.HakAksesFullScreenBinding
import snr.keikopos.feature.master.HakAksesScreen
import snr.keikopos.feature.master.JenisFullScreenBinding
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.master.LokasiFullScreenBinding
import snr.keikopos.feature.master.LokasiScreen
import snr.keikopos.feature.master.MejaFullScreenBinding
import snr.keikopos.feature.master.MejaScreen
import snr.keikopos.feature.master.PerusahaanFullScreenBinding
import snr.keikopos.feature.master.PerusahaanScreen
import snr.keikopos.feature.master.SupplierFullScreenBinding
import snr.keikopos.feature.master.SupplierScreen
import snr.keikopos.feature.master.UserFullScreenBinding
import snr.keikopos.feature.master.UserScreen
import snr.keikopos.feature.produksi.BOMFullScreenBinding
import snr.keikopos.feature.produksi.BOMScreen
import snr.keikopos.feature.produksi.RekananFullScreenBinding
import snr.keikopos.feature.produksi.RekananScreen
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

/**
 * Reads the current company and access rights from sessionManager during composition. It switches
 * between the card grid and one sub-screen, picking inline display or navigator push by screen
 * width.
 */
@Composable
fun MasterDataSection(sessionManager: SessionManager) {
    // Null means the grid is showing; otherwise this holds a title that the when below matches
    // against string literals and labels.bom. A title that matches no branch leaves the animated
    // area empty until back is pressed.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Terapkan interceptor untuk menutup layar aktif kembali ke grid master data ketika tombol back ditekan
    BackHandler(enabled = currentSubScreen != null) {
        // The handler is enabled only while a sub-screen is inline, so on the grid a back press is
        // left to any outer handler.
        currentSubScreen = null
    }

    // This is null when there is no current company, and the null is passed straight to
    // ProductionLabels.get.
    val currentTipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha
    // labels.bom supplies the BOM card's title and description, and both when expressions below
    // use it as a branch key. All three values come from this same call, so the card title and the
    // key stay in step.
    val labels = snr.keikopos.feature.produksi.ProductionLabels.get(currentTipeUsaha)
    // currentOrThrow throws if this composable runs outside a Voyager Navigator, so the section
    // must be hosted inside one.
    val navigator = LocalNavigator.currentOrThrow

    // The content is keyed on currentSubScreen. Moving from null to a title takes the enter branch
    // below, and moving from a title to null takes the return branch.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                // Masuk ke sub-menu: geser dari bawah ke atas + fade in
                (slideInVertically { height -> height } + fadeIn()) togetherWith
                        (slideOutVertically { height -> -height } + fadeOut())
            } else {
                // Kembali ke menu utama: geser dari atas ke bawah + fade out
                (slideInVertically { height -> -height } + fadeIn()) togetherWith
                        (slideOutVertically { height -> height } + fadeOut())
            }
        },
        label = "MasterDataNav"
    ) { screen ->
        when (screen) {
            // The grid reports only a title. This callback decides whether that title opens as a
            // separate navigator screen or replaces the grid in place.
            null -> MasterMenuGrid(sessionManager) { selectedKategori ->
                val isWide = CommonUiDimens.isWideScreen()
                // isWideScreen is read when a card is tapped, so the same card can push a screen
                // in one layout and swap inline in another.
                if (!isWide) {
                    // Example: on a narrow screen, tapping "Barang" pushes BarangFullScreenBinding
                    // and currentSubScreen stays null, so the grid remains underneath on the
                    // navigator stack. On a wide screen, the same tap sets "Barang" and
                    // BarangScreen replaces the grid.
                    when (selectedKategori) {
                        "Barang" -> navigator.push(BarangFullScreenBinding())
                        "Jenis" -> navigator.push(JenisFullScreenBinding())
                        "Customer" -> navigator.push(CustomerFullScreenBinding())
                        "Supplier" -> navigator.push(SupplierFullScreenBinding())
                        "User" -> navigator.push(UserFullScreenBinding())
                        "Hak Akses" -> navigator.push(HakAksesFullScreenBinding())
                        "EDC" -> navigator.push(EDCFullScreenBinding())
                        "Biaya" -> navigator.push(BiayaFullScreenBinding())
                        "Perusahaan" -> navigator.push(PerusahaanFullScreenBinding())
                        "Lokasi" -> navigator.push(LokasiFullScreenBinding())
                        "CoA" -> navigator.push(CoAFullScreenBinding())
                        "Connected Account" -> navigator.push(ConnectedAccountFullScreenBinding())
                        // labels.bom is not a constant, so this branch is checked at runtime in
                        // order. If it ever equalled an earlier literal such as "Barang", that
                        // earlier branch would win.
                        labels.bom -> navigator.push(BOMFullScreenBinding())
                        "Rekanan" -> navigator.push(RekananFullScreenBinding())
                        "Meja" -> navigator.push(MejaFullScreenBinding())
                        else -> currentSubScreen = selectedKategori
                    }
                } else {
                    // Wide layouts never use the navigator here; every title becomes the inline
                    // key.
                    currentSubScreen = selectedKategori
                }
            }
            "Barang" -> BarangScreen(onBack = { currentSubScreen = null })
            "Jenis" -> JenisScreen(onBack = { currentSubScreen = null })
            "Customer" -> CustomerScreen(onBack = { currentSubScreen = null })
            "Supplier" -> SupplierScreen(onBack = { currentSubScreen = null })
            "User" -> UserScreen(onBack = { currentSubScreen = null })
            "Hak Akses" -> HakAksesScreen(onBack = { currentSubScreen = null })
            "EDC" -> EDCScreen(onBack = { currentSubScreen = null })
            "Biaya" -> BiayaScreen(onBack = { currentSubScreen = null })
            "Lokasi" -> LokasiScreen(onBack = { currentSubScreen = null })
            "CoA" -> CoAScreen(onBack = { currentSubScreen = null })
            "Connected Account" -> ConnectedAccountScreen(onBack = { currentSubScreen = null })
            // This matches the same labels.bom value that titled the card, so a BOM tap on a wide
            // screen lands here whatever the business type calls it.
            labels.bom -> BOMScreen(onBack = { currentSubScreen = null })
            "Rekanan" -> RekananScreen(onBack = { currentSubScreen = null })
            "Meja" -> MejaScreen(onBack = { currentSubScreen = null })
            "Perusahaan" -> {
                val navigator = LocalNavigator.currentOrThrow
                PerusahaanScreen(onBack = { currentSubScreen = null })
            }
        }
    }
}

/**
 * Builds the visible cards once per change in access object or theme colour, and lays them out in
 * an adaptive grid. It forwards taps to onNavigate unchanged.
 */
@Composable
private fun MasterMenuGrid(
    sessionManager: SessionManager,
    onNavigate: (String) -> Unit
) {
    // When there is no access object, every hasPermission check below yields false. Only the
    // "Meja" card can remain, and only for an "F&B" business type.
    val hakAkses = sessionManager.currentHakAkses
    val labels = snr.keikopos.feature.produksi.ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    val currentTipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha

    // Gunakan remember dengan MaterialTheme.colorScheme.onSurface sebagai pemicu change agar warna dinamis mengikuti tema
    val onSurfaceColor = androidx.compose.material3.MaterialTheme.colorScheme.onSurface
    // The list is rebuilt only when the access object or the onSurface colour changes.
    // onSurfaceColor is a key so that cards tinted with it pick up a theme switch.
    val menuItems = remember(hakAkses, onSurfaceColor) {
        // List order is card order. Permission names do not always equal titles: "User" checks
        // "Users", "Hak Akses" checks "Akses", "Connected Account" checks "ConnectedAccount", and
        // the card titled labels.bom checks "BOM". The titles, not the permission names, are what
        // the when branches in MasterDataSection match.
        listOf(
            MasterMenuItem(
                title = "Barang",
                description = "Kelola data produk/barang.",
                icon = Icons.Default.Inventory2,
                tags = listOf("Inv", "Stok"),
                iconColor = primary,
                hasAccess = hakAkses?.hasPermission("Barang") == true
            ),
            MasterMenuItem(
                title = "Jenis",
                description = "Kategori kelompok barang.",
                icon = Icons.Default.Category,
                tags = listOf("Kat"),
                iconColor = successSoft,
                hasAccess = hakAkses?.hasPermission("Jenis") == true
            ),
            MasterMenuItem(
                title = labels.bom,
                description = "Kelola ${labels.bom}.",
                icon = Icons.AutoMirrored.Filled.ListAlt,
                tags = listOf("Prod"),
                iconColor = onSurfaceColor,
                hasAccess = hakAkses?.hasPermission("BOM") == true
            ),
            MasterMenuItem(
                title = "Customer",
                description = "Manajemen data pelanggan.",
                icon = Icons.Outlined.People,
                tags = listOf("Mbr"),
                iconColor = neonAqua,
                hasAccess = hakAkses?.hasPermission("Customer") == true
            ),
            MasterMenuItem(
                title = "Supplier",
                description = "Manajemen data pemasok.",
                icon = Icons.Outlined.LocalShipping,
                tags = listOf("Log"),
                iconColor = violet,
                hasAccess = hakAkses?.hasPermission("Supplier") == true
            ),
            MasterMenuItem(
                title = "Rekanan",
                description = "Kelola ${labels.rekanan}.",
                icon = Icons.Outlined.Handshake,
                tags = listOf("Rek", "Partner"),
                iconColor = neonAqua,
                hasAccess = hakAkses?.hasPermission("Rekanan") == true
            ),
            MasterMenuItem(
                title = "Meja",
                description = "Manajemen meja restoran.",
                icon = Icons.Default.TableChart,
                tags = listOf("Mja"),
                iconColor = orangeMaterial,
                hasAccess = currentTipeUsaha == "F&B"
            ),
            MasterMenuItem(
                title = "Perusahaan",
                description = "Profil identitas.",
                icon = Icons.Default.Business,
                tags = listOf("Id"),
                iconColor = onSurfaceColor,
                hasAccess = hakAkses?.hasPermission("Perusahaan") == true
            ),
            MasterMenuItem(
                title = "Lokasi",
                description = "Cabang outlet.",
                icon = Icons.Default.Storefront,
                tags = listOf("Out"),
                iconColor = errorSoft,
                hasAccess = hakAkses?.hasPermission("Lokasi") == true
            ),
            MasterMenuItem(
                title = "User",
                description = "Pengaturan akun pengguna.",
                icon = Icons.Outlined.Person,
                tags = listOf("Acc"),
                iconColor = errorSoft,
                hasAccess = hakAkses?.hasPermission("Users") == true
            ),
            MasterMenuItem(
                title = "Hak Akses",
                description = "Atur peran pengguna.",
                icon = Icons.Default.Security,
                tags = listOf("Sec"),
                iconColor = onSurfaceColor,
                hasAccess = hakAkses?.hasPermission("Akses") == true
            ),
            MasterMenuItem(
                title = "EDC",
                description = "Kelola mesin EDC.",
                icon = Icons.Default.CreditCard,
                tags = listOf("Pay", "Non-Tunai"),
                iconColor = primary,
                hasAccess = hakAkses?.hasPermission("EDC") == true
            ),
            MasterMenuItem(
                title = "Biaya",
                description = "Pengaturan biaya tambahan.",
                icon = Icons.Outlined.Receipt,
                tags = listOf("Ops"),
                iconColor = successSoft,
                hasAccess = hakAkses?.hasPermission("Biaya") == true
            ),
            MasterMenuItem(
                title = "CoA",
                description = "Daftar Akun",
                icon = Icons.Default.AccountBalance,
                tags = listOf("Acc", "Akun"),
                iconColor = neonAqua,
                hasAccess = hakAkses?.hasPermission("CoA") == true
            ),
            MasterMenuItem(
                title = "Connected Account",
                description = "Akun Default Transaksi",
                icon = Icons.Default.Link,
                tags = listOf("Acc", "Link"),
                iconColor = violet,
                hasAccess = hakAkses?.hasPermission("ConnectedAccount") == true
            )
        ).filter { it.hasAccess }
    }

    // GridCells.Adaptive fits as many columns of at least this width as the grid allows and shares
    // leftover space among them. Ignoring spacing, a 720dp-wide grid gets 4 columns at 160dp but 3
    // at 240dp.
    val minColumnWidth = if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp

    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = minColumnWidth),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // When the access filter leaves no items, this draws nothing and the grid is blank. Each
        // card passes its selection straight through to the callback given by MasterDataSection.
        items(menuItems) { item ->
            MasterMenuCard(item = item, onNavigate = onNavigate)
        }
    }
}
