/*
 * Builds a tools screen with an Export tab and an Import tab, and handles an Escape or Back key
 * press by calling onBack. ExportImportScreen owns all the state: the selected tab, the toast
 * level, the snackbar host, the parsing flag and the pending import summary. It hands setter
 * lambdas into the suspend import and download functions, which run in the screen's coroutine
 * scope. Only the barang import gets the summary and preview setters, so only that path can open
 * the preview sheet. Confirming in that sheet calls confirmImport, which receives setters for the
 * toast level, the sheet's visibility and the summary.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.UploadFile
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel

@Composable
fun ExportImportScreen(onBack: () -> Unit) {
    // The ids "export" and "import" must match both the ModernTabItem ids below and the when
    // branches. Any other value would show the tab row with no content under it.
    var selectedTab by remember { mutableStateOf("export") }
    // One level is shared by every snackbar. CustomToastSnackbar reads it when the snackbar is
    // drawn, so a message shows with whatever level was set last.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Skipping the partially expanded state makes the preview sheet open straight to full height
    // instead of stopping halfway.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    // The preview sheet is drawn only when showPreview is true and importSummary is non-null.
    // Setting just one of them shows nothing.
    var showPreview by remember { mutableStateOf(false) }
    var importSummary by remember { mutableStateOf<ImportSummary?>(null) }
    // A single flag is shared by all three import cards, so while any import is parsing, every
    // card shows the spinner.
    var isParsing by remember { mutableStateOf(false) }

    Box(
        Modifier
            .fillMaxSize()
            .onKeyEvent {
                // Only KeyDown is handled, so onBack runs once per press rather than again on key
                // release. Returning true consumes the event, and false lets other keys pass on.
                if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Back)) {
                    onBack(); true
                } else false
            },
        contentAlignment = Alignment.TopStart,
    ) {
        Column(Modifier.fillMaxSize()) {
            CommonTopAppBar("Export / Import", null, onBack = onBack, actions = {})

            Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
                val tabs = listOf(
                    ModernTabItem("export", "Export", Icons.Default.FileDownload),
                    ModernTabItem("import", "Import", Icons.Default.FileUpload)
                )
                ModernTab(items = tabs, selectedId = selectedTab, onTabSelected = { selectedTab = it }, modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), scrollable = false, showIcon = true)

                // The when has no else branch, so an unknown tab id leaves the area below the tabs
                // empty.
                when (selectedTab) {
                    "export" -> ExportTab(
                        scope = scope,
                        snackbar = snackbarHostState,
                        setToast = { toastLevel = it }
                    )
                    "import" -> ImportTab(
                        onBarangImport = {
                            scope.launch {
                                // importBarang receives setters for parsing, summary, preview
                                // visibility and toast level. The customer and supplier imports
                                // below get only the parsing and toast setters, so they can never
                                // open the preview sheet.
                                importBarang(snackbarHostState, { isParsing = it }, { importSummary = it }, { showPreview = it }, { toastLevel = it })
                            }
                        },
                        onCustomerImport = { scope.launch { importCustomer(snackbarHostState, { isParsing = it }, { toastLevel = it }) } },
                        onSupplierImport = { scope.launch { importSupplier(snackbarHostState, { isParsing = it }, { toastLevel = it }) } },
                        isParsing = isParsing,
                    )
                }
            }
        }

        // The host sits in the Box after the Column, so snackbars are drawn over the screen
        // content, pinned to the bottom centre.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 16.dp)) { data ->
            CustomToastSnackbar(data = data, level = toastLevel)
        }
    }

    // ── Bottom Sheet Preview ──
    if (showPreview && importSummary != null) {
        // The sheet is composed outside the Box and only inside the if, so visible is always true
        // here and the if decides whether it exists. Dismissing it clears both the flag and the
        // summary, so a stale summary cannot bring it back. The sheet is half the screen width on
        // wide screens and 95% otherwise.
        CommonResponsiveSheet(
            visible = true,
            onDismiss = { showPreview = false; importSummary = null },
            sheetState = sheetState,
            isWideScreen = CommonUiDimens.isWideScreen(),
            widthFraction = if (CommonUiDimens.isWideScreen()) 0.5f else 0.95f,
        ) {
            // The non-null assertion relies on the enclosing if, which checked importSummary in
            // the same composition pass.
            ImportPreviewContent(
                summary = importSummary!!,
                onConfirm = { summary, options ->
                    scope.launch {
                        // confirmImport gets the preview and summary setters, so it can close the
                        // sheet and clear the summary once it finishes.
                        confirmImport(snackbarHostState, summary, options,
                            { toastLevel = it }, { showPreview = it }, { importSummary = it })
                    }
                },
                onDismiss = { showPreview = false; importSummary = null },
            )
        }
    }
}

/**
 * Each card launches a template download in the screen's scope. That scope comes from
 * rememberCoroutineScope, so leaving the screen cancels a download that is still running.
 */
@Composable
private fun ExportTab(
    scope: CoroutineScope,
    snackbar: SnackbarHostState,
    setToast: (ToastLevel) -> Unit,
) {
    // Items are spaced 12dp apart, with 12dp of padding above and below the list.
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionHeader("Export Data Excel") }
        item {
            ActionCard(
                title = "Template Barang",
                description = "Download template Excel untuk import barang.",
                icon = Icons.Default.FileDownload,
                color = MaterialTheme.colorScheme.primary,
            ) { scope.launch { downloadBarangTemplate(setToast, snackbar) } }
        }
        item {
            ActionCard(
                title = "Template Customer",
                description = "Download template Excel untuk import customer.",
                icon = Icons.Default.FileDownload,
                color = MaterialTheme.colorScheme.secondary,
            ) { scope.launch { downloadCustomerTemplate(setToast, snackbar) } }
        }
        item {
            ActionCard(
                title = "Template Supplier",
                description = "Download template Excel untuk import supplier.",
                icon = Icons.Default.FileDownload,
                color = MaterialTheme.colorScheme.tertiary,
            ) { scope.launch { downloadSupplierTemplate(setToast, snackbar) } }
        }
    }
}

/**
 * ImportTab holds no state of its own. Each card only forwards its click to the handler passed in
 * from ExportImportScreen, and isParsing changes only the trailing indicator on each card.
 */
@Composable
private fun ImportTab(
    onBarangImport: () -> Unit,
    onCustomerImport: () -> Unit,
    onSupplierImport: () -> Unit,
    isParsing: Boolean = false,
) {
    LazyColumn(contentPadding = PaddingValues(vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        item { SectionHeader("Import Data dari Excel") }
        item {
            ActionCard(
                title = "Impor Barang dari Excel",
                description = "Pilih file template barang yang sudah diisi → Preview → Konfirmasi.",
                icon = Icons.Default.UploadFile,
                color = MaterialTheme.colorScheme.primary,
                isLoading = isParsing,
                onClick = onBarangImport,
            )
        }
        item {
            ActionCard(
                title = "Impor Customer dari Excel",
                description = "Pilih file template customer yang sudah diisi → Import langsung.",
                icon = Icons.Default.People,
                color = MaterialTheme.colorScheme.secondary,
                isLoading = isParsing,
                onClick = onCustomerImport,
            )
        }
        item {
            ActionCard(
                title = "Impor Supplier dari Excel",
                description = "Pilih file template supplier yang sudah diisi → Import langsung.",
                icon = Icons.Default.Business,
                color = MaterialTheme.colorScheme.tertiary,
                isLoading = isParsing,
                onClick = onSupplierImport,
            )
        }
        item { SectionHeader("Import Master Data") }

    }
}

/**
 * The whole card is clickable through CommonSurfaceCard. The row holds an icon tile tinted with
 * the accent colour, a text column and a trailing indicator.
 */
@Composable
private fun ActionCard(title: String, description: String, icon: ImageVector, color: Color, isLoading: Boolean = false, onClick: () -> Unit) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Row(Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            // The tile background uses the same accent colour at 12% alpha, while the icon uses it
            // at full strength, so each card's colour pair stays matched.
            Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(CommonUiDimens.cornerMd), color = color.copy(alpha = 0.12f)) {
                Box(contentAlignment = Alignment.Center) {
                    Icon(icon, contentDescription = "", modifier = Modifier.size(22.dp), tint = color)
                }
            }
            // Giving the text column weight 1f makes it fill the leftover width, which keeps the
            // spinner or chevron fixed at the right edge.
            Column(Modifier.weight(1f)) {
                Text(text = title, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
                Text(text = description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            }
            // While loading, a 20dp spinner replaces the chevron at the same size, so the row
            // layout does not shift.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            } else {
                // The chevron carries the title as its content description, so accessibility
                // services announce the card's title for it.
                Icon(Icons.Default.ChevronRight, contentDescription = title, modifier = Modifier.size(20.dp), tint = color)
            }
        }
    }
}
