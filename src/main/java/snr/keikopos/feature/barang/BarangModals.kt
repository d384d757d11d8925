/*
 * Shows the item screen's popups: add-type, search, multi-price, price and tax calculators, and
 * the plan-limit notice. Each function passes a wide-screen flag and width fraction to
 * CommonResponsiveSheet, except the search sheet, which passes neither. Each function returns
 * early when its visible flag is false, so the caller shows or hides a popup by toggling that flag
 * from its close callback. All but the add-type modal take their SheetState from the caller.
 */
@file:OptIn(ExperimentalMaterial3Api::class)

package snr.keikopos.feature.barang

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SheetState
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.ui.unit.dp
import snr.keikopos.feature.master.BarangMultiPriceScreen
import snr.keikopos.feature.master.JenisScreen
import snr.keikopos.feature.shared.CalculatorHargaScreen
import snr.keikopos.feature.shared.CalculatorPPNScreen
import snr.keikopos.global.AppState
import snr.keikopos.global.CommonResponsiveSheet
import snr.keikopos.models.JenisModel

@Composable
fun BarangAddJenisModal(
    visible: Boolean,
    onClose: () -> Unit,
    onResult: (JenisModel) -> Unit
) {
    // Returning before the remember call drops the sheet state while hidden, so each time the
    // modal opens it starts from a fresh state.
    if (!visible) return

    // skipPartiallyExpanded = true opens the sheet at full height and never leaves it at a
    // half-expanded stop.
    val modalSheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = modalSheetState,
        isWideScreen = AppState.isWideScreen(),
        widthFraction = 0.8f
    ) {
        // Limits the embedded screen to 85% of the available height.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.85f)
        ) {
            // JenisScreen may return null; let forwards only a non-null JenisModel, so a null
            // result never reaches onResult. Back from the screen goes to onClose, the same as
            // dismissing the sheet.
            JenisScreen(onBack = onClose, onResult = { it?.let(onResult) })
        }
    }
}

@Composable
fun BarangSearchSheet(
    visible: Boolean,
    onDismiss: () -> Unit,
    sheetState: SheetState,
    content: @Composable () -> Unit
) {
    // The caller owns sheetState, so it survives while the sheet is hidden.
    if (!visible) return

    CommonResponsiveSheet(
        visible = true,
        sheetState = sheetState,
        onDismiss = onDismiss
    ) {
        // The caller supplies all of the content; this wrapper only adds 8 dp padding.
        Box(modifier = Modifier.padding(8.dp)) {
            content()
        }
    }
}

@Composable
fun BarangMultiPriceDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    barangKode: String,
    hargaJualDasar: Double,
    onClose: () -> Unit
) {
    if (!visible) return

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.6f
    ) {
        // The item code and base selling price pass straight through without any checks here.
        BarangMultiPriceScreen(
            barangKode = barangKode,
            hargaJualDasar = hargaJualDasar,
            onBack = onClose
        )
    }
}

@Composable
fun BarangCalcHargaDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    if (!visible) return

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.4f
    ) {
        // The calculator's two Double results go unchanged to onConfirm. This wrapper does not
        // call onClose after a confirm.
        CalculatorHargaScreen(
            onBack = onClose,
            onConfirm = onConfirm
        )
    }
}

@Composable
fun BarangCalcPPNDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    onClose: () -> Unit,
    onConfirm: (Double, Double) -> Unit
) {
    if (!visible) return

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = 0.4f
    ) {
        CalculatorPPNScreen(
            onBack = onClose,
            onConfirm = onConfirm
        )
    }
}

@Composable
fun BarangUpgradeDialog(
    visible: Boolean,
    isWideScreen: Boolean,
    sheetState: SheetState,
    message: String,
    onUpgrade: () -> Unit,
    onClose: () -> Unit
) {
    if (!visible) return

    // The notice uses half the width on a wide screen and 90% of it on a narrow screen.
    val screenFraction = if (isWideScreen) 0.5f else 0.9f

    CommonResponsiveSheet(
        visible = true,
        onDismiss = onClose,
        sheetState = sheetState,
        isWideScreen = isWideScreen,
        widthFraction = screenFraction
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text("Batas Paket Tercapai", style = MaterialTheme.typography.titleLarge)
            Spacer(modifier = Modifier.height(8.dp))
            Text(message, style = MaterialTheme.typography.bodyMedium)
            Spacer(modifier = Modifier.height(16.dp))

            Row (modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End){
                Button(onClick = onUpgrade) { Text("Upgrade Paket") }
                Spacer(modifier = Modifier.width(8.dp))
                // "Nanti Saja" calls onClose, so it acts the same as dismissing the sheet. Only
                // the upgrade button calls onUpgrade.
                OutlinedButton(onClick = onClose) { Text("Nanti Saja") }
            }
        }
    }
}
