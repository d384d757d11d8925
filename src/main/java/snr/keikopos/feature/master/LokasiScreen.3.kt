package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CustomInput
import snr.keikopos.models.LokasiModel

/**
 * Search field, a fixed header row and a scrolling list of locations. Every state holder is passed
 * in and owned by the caller, so this composable keeps no state of its own and only reads or
 * forwards what it receives.
 */
@Composable
private fun LokasiListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredLokasi: MutableState<List<LokasiModel>>,
    lokasiItem: MutableState<LokasiModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // Search bar
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each keystroke goes through onSearchTextChange with the shared searchText holder
            // rather than being assigned here, keeping the update in one place.
            CustomInput(
                value = searchText.value,
                onValueChange = { onSearchTextChange(searchText, it) },
                label = "Cari Daftar Lokasi",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Kode atau nama...",
                leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
                supportingText = "Cari lokasi berdasarkan kode atau nama"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Table Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    vertical = 8.dp,
                ),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Kode and Nama share the leftover width 1:2 by weight; Aksi is fixed at 48.dp, so the
            // row items must use the same weights and width or the columns will not line up under
            // the header.
            Text(
                text = "Kode",
                modifier = Modifier.weight(1f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Nama",
                modifier = Modifier.weight(2f),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                text = "Aksi",
                modifier = Modifier.width(48.dp),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        HorizontalDivider()

        // Scrollable List
        LazyColumn(
            modifier = Modifier.fillMaxSize()
        ) {
            // The LazyListScope is passed explicitly as listScope so item emission can live
            // outside this composable; the list shows filteredLokasi, not the full set, so what
            // appears depends on how the caller filters on searchText.
            lokasiListContent(
                filteredLokasi = filteredLokasi,
                isWideScreen = isWideScreen,
                lokasiItem = lokasiItem,
                isEdit = isEdit,
                showListDialog = showListDialog,
                listScope = this
            )
        }
    }
}
