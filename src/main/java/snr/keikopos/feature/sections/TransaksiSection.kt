/*
 * Shows the transactions area as a grid of menu cards, filtered by access rights, and sends each
 * tap to one of three places: a pushed full-screen destination, a separate window, or a screen
 * embedded in place of the grid. TransaksiMenuGrid builds the card list from the session's access
 * rights, the business type and the number of stock locations, and passes the tapped card's title
 * upward. TransaksiSection keeps a single nullable string naming the embedded screen, and null
 * means the grid is visible. Every embedded screen's back action, and the back handler, reset that
 * string to null. Titles in the menu list, the click routing and the content switch must stay
 * identical, because all matching is plain string equality.
 */
package snr.keikopos.feature.sections

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.NoteAdd
import androidx.compose.material.icons.automirrored.outlined.ArrowBackIos
import androidx.compose.material.icons.automirrored.outlined.ReceiptLong
import androidx.compose.material.icons.automirrored.outlined.Redo
import androidx.compose.material.icons.automirrored.outlined.Undo
import androidx.compose.material.icons.filled.Inventory
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.PrecisionManufacturing
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material.icons.outlined.AttachMoney
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material.icons.outlined.RequestQuote
import androidx.compose.material.icons.outlined.Wallet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.data.SessionManager
import snr.keikopos.db.entities.hasPermission
import snr.keikopos.feature.akuntansi.jurnal.JurnalTransaksiScreen
import snr.keikopos.feature.akuntansi.jurnal.JurnalUmumFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalFullScreenBinding
import snr.keikopos.feature.akuntansi.jurnal.ProsesJurnalScreen
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.feature.produksi.SPKFullScreenBinding
import snr.keikopos.feature.produksi.SPKScreen
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalFullScreenBinding
import snr.keikopos.feature.transaksi.biaya_operasional.BiayaOperasionalScreen
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroFullScreenBinding
import snr.keikopos.feature.transaksi.bilyet_giro.BilyetGiroScreen
import snr.keikopos.feature.transaksi.expedisi.ExpedisiFullScreenBinding
import snr.keikopos.feature.transaksi.expedisi.ExpedisiScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasKeluarScreen
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukFullScreenBinding
import snr.keikopos.feature.transaksi.kas_keluar.KasMasukScreen
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangFullScreenBinding
import snr.keikopos.feature.transaksi.pembayaran_hutang.PembayaranHutangScreen
import snr.keikopos.feature.transaksi.pembelian.PembelianFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangFullScreenBinding
import snr.keikopos.feature.transaksi.penerimaan_piutang.PenerimaanPiutangScreen
import snr.keikopos.feature.transaksi.penjualan.PenjualanFullScreenBinding
import snr.keikopos.feature.transaksi.penjualan.PenjualanWindowLauncher
import snr.keikopos.feature.transaksi.resto.ReservasiFullScreenBinding
import snr.keikopos.feature.transaksi.resto.RestoOrderFullScreenBinding
import snr.keikopos.feature.transaksi.resto.RestoOrderWindowLauncher
import snr.keikopos.feature.transaksi.resto.StockUsageFullScreenBinding
import snr.keikopos.feature.transaksi.returbeli.ReturBeliFullScreenBinding
import snr.keikopos.feature.transaksi.returjual.ReturJualFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameFullScreenBinding
import snr.keikopos.feature.transaksi.stock_opname.StockOpnameScreen
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockFullScreenBinding
import snr.keikopos.feature.transaksi.transfer_stock.TransferStockScreen
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierFullScreenBinding
import snr.keikopos.feature.transaksi.uang_muka_supplier.UangMukaSupplierScreen
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.MenuCard
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomIconButton
import snr.keikopos.LocalRepositorySwitcher
import snr.keikopos.theme.errorSoft
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.orangeMaterial
import snr.keikopos.theme.orangeSoft
import snr.keikopos.theme.primary
import snr.keikopos.theme.successSoft
import snr.keikopos.theme.violet
import snr.keikopos.util.BackHandler

/**
 * On narrow layouts most entries push a full-screen binding onto the Voyager navigator, so the
 * navigator's stack handles the return. On wide layouts the same entries are embedded here and
 * return through currentSubScreen. Width is checked only at tap time, so an embedded screen stays
 * embedded if the window later narrows.
 */
@Composable
fun TransaksiSection(sessionManager: SessionManager) {
    // Holds the title of the embedded screen, or null for the menu grid. Because it is held with
    // remember, it is lost whenever this section leaves the composition, and the grid shows again.
    var currentSubScreen by remember { mutableStateOf<String?>(null) }

    // Back is intercepted only while a screen is embedded, and it returns to the grid. With null
    // state this handler is disabled, so back on the grid is not consumed here.
    BackHandler(enabled = currentSubScreen != null) {
        currentSubScreen = null
    }

    // Labels depend on the company's business type, and a missing company passes null to get. Its
    // menuProduksi title serves as both a card title and a routing key below.
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    // currentOrThrow fails if no Voyager Navigator is provided above this composable, so this
    // section must be composed inside one.
    val navigator = LocalNavigator.currentOrThrow

    // Slide direction encodes depth. Opening a screen (non-null target) slides it in from below
    // while the grid slides out upward. Returning to null reverses both, and the grid enters from
    // above. The lambda argument is the full height, so each slide covers the whole container.
    AnimatedContent(
        targetState = currentSubScreen,
        transitionSpec = {
            if (targetState != null) {
                (slideInVertically { it } + fadeIn()) togetherWith (slideOutVertically { -it } + fadeOut())
            } else {
                (slideInVertically { -it } + fadeIn()) togetherWith (slideOutVertically { it } + fadeOut())
            }
        },
        label = "TransaksiNav"
    ) { targetScreen ->
        when (targetScreen) {
            null -> {
                // The grid only reports a title, and this callback decides the destination. isWide
                // is read at the moment of the tap, not during composition.
                TransaksiMenuGrid(sessionManager) { menu ->
                    val isWide = CommonUiDimens.isWideScreen()
                    when (menu) {
                        "Penjualan" -> {
                            // Only the exact string "F&B" selects the restaurant order flow. Any
                            // other business type, or null, gets the general sales flow.
                            val isFnB = sessionManager.currentPerusahaan?.tipeUsaha == "F&B"
                            if (isFnB) {
                                // Both launchers open a separate window when supported and
                                // otherwise push a full-screen binding. Neither path changes
                                // currentSubScreen, so the grid stays visible here.
                                if (RestoOrderWindowLauncher.isSupported()) RestoOrderWindowLauncher.openWindow()
                                else navigator.push(RestoOrderFullScreenBinding())
                            } else {
                                if (PenjualanWindowLauncher.isSupported()) PenjualanWindowLauncher.openWindow()
                                else navigator.push(PenjualanFullScreenBinding())
                            }
                        }
                        "Pembelian" -> navigator.push(PembelianFullScreenBinding())
                        "Retur Jual" -> navigator.push(ReturJualFullScreenBinding())
                        "Retur Beli" -> navigator.push(ReturBeliFullScreenBinding())
                        "Uang Muka Supplier" -> {
                            // Every entry from here down to Proses Jurnal follows the same
                            // pattern. A narrow layout pushes a full-screen binding, and a wide
                            // layout stores the same title so the content switch below embeds the
                            // matching screen. Example: tapping "Hutang" on a wide layout sets the
                            // state to "Hutang", which renders PembayaranHutangScreen.
                            if (!isWide) navigator.push(UangMukaSupplierFullScreenBinding())
                            else currentSubScreen = "Uang Muka Supplier"
                        }
                        "Expedisi" -> {
                             if (!isWide) navigator.push(ExpedisiFullScreenBinding())
                             else currentSubScreen = "Expedisi"
                        }
                        "Bilyet Giro" -> {
                            if (!isWide) navigator.push(BilyetGiroFullScreenBinding())
                            else currentSubScreen = "Bilyet Giro"
                        }
                        "By Operasional" -> {
                            if (!isWide) navigator.push(BiayaOperasionalFullScreenBinding())
                            else currentSubScreen = "By Operasional"
                        }
                        "Kas Keluar" -> {
                            if (!isWide) navigator.push(KasKeluarFullScreenBinding())
                            else currentSubScreen = "Kas Keluar"
                        }
                        "Kas Masuk" -> {
                            if (!isWide) navigator.push(KasMasukFullScreenBinding())
                            else currentSubScreen = "Kas Masuk"
                        }
                        "Piutang" -> {
                            if (!isWide) navigator.push(PenerimaanPiutangFullScreenBinding())
                            else currentSubScreen = "Piutang"
                        }
                        "Hutang" -> {
                            if (!isWide) navigator.push(PembayaranHutangFullScreenBinding())
                            else currentSubScreen = "Hutang"
                        }
                        "Transfer" -> {
                            if (!isWide) navigator.push(TransferStockFullScreenBinding())
                            else currentSubScreen = "Transfer"
                        }
                        "Stock Opname" -> {
                            if (!isWide) navigator.push(StockOpnameFullScreenBinding())
                            else currentSubScreen = "Stock Opname"
                        }
                        "Jurnal Umum" -> {
                            if (!isWide) navigator.push(JurnalUmumFullScreenBinding())
                            else currentSubScreen = "Jurnal Umum"
                        }
                        "Proses Jurnal" -> {
                            if (!isWide) navigator.push(ProsesJurnalFullScreenBinding())
                            else currentSubScreen = "Proses Jurnal"
                        }
                        "Penggunaan Stok" -> navigator.push(StockUsageFullScreenBinding())
                        "Reservasi" -> navigator.push(ReservasiFullScreenBinding())
                        // The production title comes from labels at runtime. Because when branches
                        // are tested top to bottom, this branch is reached only if that title
                        // differs from every fixed title above. Titles matching no branch fall to
                        // the final else and are stored as-is, and the content switch then renders
                        // the placeholder screen for them.
                        labels.menuProduksi -> {
                            if (!isWide) navigator.push(SPKFullScreenBinding())
                            else currentSubScreen = labels.menuProduksi
                        }
                        else -> currentSubScreen = menu
                    }
                }
            }
            "By Operasional" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                // Each embedded screen fills the section and gets a back callback that clears the
                // state. Clearing it also plays the reverse slide back to the grid.
                BiayaOperasionalScreen(onBack = { currentSubScreen = null })
            }
            "Kas Keluar" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                KasKeluarScreen(onBack = { currentSubScreen = null })
            }
            "Kas Masuk" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                KasMasukScreen(onBack = { currentSubScreen = null })
            }
            "Piutang" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                PenerimaanPiutangScreen(onBack = { currentSubScreen = null })
            }
            "Hutang" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                PembayaranHutangScreen(onBack = { currentSubScreen = null })
            }
            "Transfer" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                TransferStockScreen(onBack = { currentSubScreen = null })
            }
            "Stock Opname" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                StockOpnameScreen(onBack = { currentSubScreen = null })
            }
            "Jurnal Umum" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                JurnalTransaksiScreen(onBack = { currentSubScreen = null })
            }
            "Proses Jurnal" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                ProsesJurnalScreen(onBack = { currentSubScreen = null })
            }
            // Matched by the runtime production label, in the same order-sensitive way as in the
            // click routing. The labels value must be the same one used there so that the stored
            // title reaches this branch.
            labels.menuProduksi -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                SPKScreen(onBack = { currentSubScreen = null })
            }
            "Uang Muka Supplier" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                // The trailing lambda clears the state, with the same effect as the named onBack
                // callbacks above.
                UangMukaSupplierScreen { currentSubScreen = null }
            }
            "Bilyet Giro" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                BilyetGiroScreen { currentSubScreen = null }
            }
            "Expedisi" -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                ExpedisiScreen { currentSubScreen = null }
            }
            else -> androidx.compose.foundation.layout.Box(modifier = androidx.compose.ui.Modifier.fillMaxSize()) {
                // Any stored title without a dedicated screen lands here, including anything
                // stored by the menu's final else branch.
                PlaceholderTransaksiScreen(targetScreen) { currentSubScreen = null }
            }
        }
    }
}

/**
 * Builds the visible cards and lays them out in an adaptive grid. A tap passes only the card's
 * title to onNavigate, so routing relies on titles alone.
 */
@Composable
private fun TransaksiMenuGrid(sessionManager: SessionManager, onNavigate: (String) -> Unit) {
    // Access rights may be null, and then every permission-gated card is hidden. Only Penggunaan
    // Stok, plus Reservasi for F&B, can remain.
    val hak = sessionManager.currentHakAkses
    val labels = ProductionLabels.get(sessionManager.currentPerusahaan?.tipeUsaha)
    val tipeUsaha = sessionManager.currentPerusahaan?.tipeUsaha
    val repositorySwitcher = LocalRepositorySwitcher.current
    
    // Starts at 0, so the Transfer card stays hidden until the location count has loaded.
    var lokasiCount by remember { mutableStateOf(0) }
    // Keyed on Unit, the count is read once each time this grid enters composition. Later changes
    // to locations are not picked up until the grid is composed again.
    LaunchedEffect(Unit) {
        lokasiCount = repositorySwitcher.stockRepository.getAllLokasiStokSync().size
    }

    // The list is rebuilt only when access rights or the location count change. Filters run in
    // order: first the hasAccess flag, then removal of the supplier-advance, expedition and giro
    // cards for F&B, then Transfer unless there are at least two locations. Example: a non-F&B
    // company with lokasiCount 1 and full rights sees every card except Reservasi and Transfer.
    val menuItems = remember(hak, lokasiCount) {
        listOf(
            TransaksiMenuItem("Penjualan", "Transaksi penjualan barang ke pelanggan.", Icons.Default.PointOfSale, listOf("POS", "Kasir"), primary, hak != null && hak.hasPermission("Penjualan")),
            TransaksiMenuItem("Pembelian", "Penerimaan barang dari supplier.", Icons.Default.ShoppingCart, listOf("PO", "Stok"), successSoft, hak != null && hak.hasPermission("Pembelian")),
            TransaksiMenuItem("Retur Jual", "Pengembalian barang dari customer.", Icons.AutoMirrored.Outlined.Undo, listOf("RJL"), errorSoft, hak != null && hak.hasPermission("ReturJual")),
            TransaksiMenuItem("Retur Beli", "Pengembalian barang ke supplier.", Icons.AutoMirrored.Outlined.Redo, listOf("RBL"), orangeMaterial, hak != null && hak.hasPermission("ReturBeli")),
            TransaksiMenuItem("Uang Muka Supplier", "DP / Termin ke supplier.", Icons.Default.Payments, listOf("DP", "Termin"), violet, hak != null && hak.hasPermission("UangMukaSupplier")),
            TransaksiMenuItem("Expedisi", "Kelola data expedisi & ongkir.", Icons.Default.LocalShipping, listOf("EXP"), neonAqua, hak != null && hak.hasPermission("Expedisi")),
            TransaksiMenuItem("Bilyet Giro", "Kelola data Bilyet Giro.", Icons.Outlined.Receipt, listOf("BG"), orangeMaterial, hak != null && hak.hasPermission("BilyetGiro")),
            TransaksiMenuItem("Piutang", "Monitoring tagihan piutang customer.", Icons.AutoMirrored.Outlined.ReceiptLong, listOf("A/R"), successSoft, hak != null && hak.hasPermission("Piutang")),
            TransaksiMenuItem("Hutang", "Kelola kewajiban hutang ke supplier.", Icons.Outlined.RequestQuote, listOf("A/P"), primary, hak != null && hak.hasPermission("Hutang")),
            TransaksiMenuItem("Transfer", "Mutasi stok antar gudang/cabang.", Icons.Default.SwapHoriz, listOf("WHS"), orangeSoft, hak != null && hak.hasPermission("Penggunaan")),
            TransaksiMenuItem("Stock Opname", "Penyesuaian stok fisik vs sistem.", Icons.Default.Inventory, listOf("Adj"), neonAqua, hak != null && hak.hasPermission("Penyesuaian")),
            TransaksiMenuItem("By Operasional", "Catat pengeluaran rutin operasional.", Icons.Outlined.Receipt, listOf("Ops"), neonAqua, hak != null && hak.hasPermission("ByOperasional")),
            TransaksiMenuItem("Kas Keluar", "Pencatatan pengeluaran kas.", Icons.Outlined.AttachMoney, listOf("KK"), errorSoft, hak != null && hak.hasPermission("KasKeluar")),
            TransaksiMenuItem("Kas Masuk", "Pencatatan penerimaan kas.", Icons.Outlined.Wallet, listOf("KM"), successSoft, hak != null && hak.hasPermission("KasMasuk")),
            TransaksiMenuItem("Jurnal Umum", "Pencatatan jurnal manual (double-entry).", Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Jurnal"), neonAqua, hak != null && hak.hasPermission("JurnalUmum")),
            TransaksiMenuItem("Proses Jurnal", "Jalankan auto-jurnal batch processing.", Icons.AutoMirrored.Filled.NoteAdd, listOf("Acc", "Auto"), violet, hak != null && hak.hasPermission("ProsesJurnal")),
            TransaksiMenuItem("Penggunaan Stok", "Input stok harian (minyak, kecap, dll).", Icons.Default.Inventory, listOf("Stok", "Used"), orangeMaterial, true),
            TransaksiMenuItem("Reservasi", "Kelola reservasi meja restoran.", Icons.Default.Inventory, listOf("Reservasi"), neonAqua, tipeUsaha == "F&B"),
            TransaksiMenuItem(labels.menuProduksi, labels.subtitle, Icons.Default.PrecisionManufacturing, listOf("Prod"), neonAqua.copy(alpha = 0.8f), hak != null && hak.hasPermission("SPK"))
        ).filter { it.hasAccess }
            // F&B businesses don't use supplier advances, shipping or giro menus
            .filterNot { tipeUsaha == "F&B" && it.title in listOf("Uang Muka Supplier", "Expedisi", "Bilyet Giro") }
            // Stock transfer only makes sense with more than one location
            .filterNot { it.title == "Transfer" && lokasiCount <= 1 }
    }

    // Adaptive columns fit as many cells as the width allows at this minimum. For an 800dp width
    // that is at most 3 columns on wide layouts and at most 5 otherwise, and fewer once spacing is
    // counted.
    val minSize = if (CommonUiDimens.isWideScreen()) 240.dp else 160.dp

    // The grid scrolls by itself, so the whole card list needs no outer scroll container here.
    LazyVerticalGrid(
        columns = GridCells.Adaptive(minSize = minSize),
        contentPadding = PaddingValues(vertical = CommonUiDimens.spacingXXs),
        verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd),
        horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)
    ) {
        // Each card forwards its own title, so the grid keeps no record of which card was tapped.
        items(menuItems) { item ->
            MenuCard(
                title = item.title,
                description = item.description,
                icon = item.icon,
                tags = item.tags,
                accentColor = item.color,
                onClick = { onNavigate(item.title) }
            )
        }
    }
}

/**
 * Fallback for titles without a dedicated screen. It shows the title, a back button that calls
 * onBack to clear the embedded-screen state, and a notice that the feature is still being built.
 */
@Composable
private fun PlaceholderTransaksiScreen(title: String, onBack: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize()) {
        androidx.compose.foundation.layout.Row(verticalAlignment = Alignment.CenterVertically) {
            CustomIconButton(
                icon = Icons.AutoMirrored.Outlined.ArrowBackIos,
                onClick = onBack,
                tooltip = "Kembali",
                tint = MaterialTheme.colorScheme.primary,
                contentDescription = "Kembali ke menu sebelumnya"
            )
            Text(text = title, style = MaterialTheme.typography.titleLarge)
        }
        Spacer(modifier = Modifier.height(CommonUiDimens.spacingSm))
        CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
            // The title is interpolated into the notice, so the same placeholder serves any
            // unmatched menu title.
            Text("Fitur $title sedang dalam proses implementasi.", style = MaterialTheme.typography.bodyMedium)
        }
    }
}
