/*
 * Shows a help icon button that opens the help screen in a responsive sheet, with the given
 * keyword passed on as its search query. One remembered boolean drives the flow. The button sets
 * it. Dismissing the sheet or going back from the help screen clears it, which removes the sheet
 * from composition.
 */
package snr.keikopos.feature.help

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.HelpOutline
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.global.CustomIconButton

/**
 * Tombol bantuan yang membuka layar bantuan di dalam bottom sheet.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HelpButton(keyword: String, modifier: Modifier = Modifier) {
    val navigator = LocalNavigator.currentOrThrow
    var showDialog by remember { mutableStateOf(false) }

    // With skipPartiallyExpanded set, the sheet opens fully instead of stopping at a half-height
    // state.
    val sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    val isWideScreen by AppState.isWideScreenState()

    // The test tag embeds the keyword, so UI tests can target the help button of one specific
    // screen.
    CustomIconButton(
        icon = Icons.AutoMirrored.Filled.HelpOutline,
        onClick = remember { { showDialog = true } },
        contentDescription = "Bantuan",
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = modifier.testTag("Bantuan Spesifik $keyword")
    )

    if (showDialog) {
        CommonResponsiveSheet(
            true,
            onDismiss = remember { { showDialog = false } },
            sheetState = sheetState,
            isWideScreen = isWideScreen
        ) {
            HelpScreen(
                onBack = remember { { showDialog = false } },
                autoOpenSearchWithQuery = keyword,
                false
            )
        }
    }
}
