package snr.keikopos.feature.transaksi.pembelian

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material.icons.filled.Scanner
import androidx.compose.material.icons.filled.TableChart
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import snr.keikopos.feature.shared.UnitLabelHelper
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.theme.KeikoTheme

// Action buttons row of the landscape purchase screen.

@Composable
fun PembelianLandscapeActions(state: PembelianState, viewModel: PembelianViewModel) {
    // Arrangement.Start keeps the buttons packed at the left edge.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // Input mode shows the scan, import, template and history actions, while list mode shows a
        // single button back to input. RIWAYAT and INPUT BARU both call toggleView, so each flips
        // showList to the other mode.
        if (!state.showList) {
            // Tombol OCR Faktur
            CustomOutlinedButton(
                "SCAN FAKTUR", { startOcrFaktur(viewModel) }, icon = Icons.Default.Scanner,
                color = KeikoTheme.extraColors.success
            )
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            // Import Excel
            CustomOutlinedButton(
                "IMPORT EXCEL", { startExcelImport(viewModel) }, icon = Icons.Outlined.FileDownload,
                color = KeikoTheme.extraColors.orangeSoft
            )
            Spacer(Modifier.width(CommonUiDimens.spacingSm))
            CustomOutlinedButton(
                "TEMPLATE", { exportUnitTemplate(viewModel) }, icon = Icons.Default.FileUpload,
                color = KeikoTheme.extraColors.orangeMaterial
            )
            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            // The label prefix comes from UnitLabelHelper.unitLabel, read each time this composes,
            // so the caption follows that value.
            CustomOutlinedButton(
                "${UnitLabelHelper.unitLabel} IMPORT", { startUnitImport(viewModel) }, icon = Icons.Default.TableChart,
                color = KeikoTheme.extraColors.errorSoft)

            Spacer(Modifier.width(CommonUiDimens.spacingSm))

            CustomOutlinedButton(
                "RIWAYAT", { viewModel.toggleView() },
                icon = Icons.AutoMirrored.Filled.List, color = KeikoTheme.extraColors.success
            )
        } else {
            CustomOutlinedButton(
                "INPUT BARU", { viewModel.toggleView() }, icon = Icons.Default.AddCircle,
                color = KeikoTheme.extraColors.success
            )
        }
        // This spacer sits outside the if/else, so a spacingSm gap follows the last button in both
        // modes.
        Spacer(Modifier.width(CommonUiDimens.spacingSm))
    }
}
