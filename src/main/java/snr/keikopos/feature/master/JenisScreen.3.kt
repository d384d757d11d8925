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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CustomInput
import snr.keikopos.models.JenisModel

/**
 * Every state is passed in as a holder, so the search field and the list rows write straight into
 * the caller's state and no copy lives in this function.
 */
@Composable
private fun JenisListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredJenis: MutableState<List<JenisModel>>,
    jenisItem: MutableState<JenisModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            CustomInput(
                value = searchText.value,
                onValueChange = { newValue -> searchText.value = newValue },
                label = "Cari Daftar Jenis",
                modifier = Modifier.fillMaxWidth(),
                placeholder = "Kode atau nama...",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                contentDescription = "Cari jenis berdasarkan kode atau nama"
            )
        }
        Spacer(modifier = Modifier.height(16.dp))
        // Header weights 1:2 and the fixed 48dp action column must stay in step with the rows that
        // jenisListContent emits, or the columns drift out of line.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text(
                "Kode",
                fontSize = 12.sp,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.Bold
            )
            Text(
                "Nama",
                fontSize = 12.sp,
                modifier = Modifier.weight(2f),
                fontWeight = FontWeight.Bold
            )
            Text(
                "Aksi",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
                modifier = Modifier.width(48.dp)
            )
        }
        HorizontalDivider()
        // fillMaxSize lets the list take the remaining height under the header; if the parent
        // gives unbounded height, a LazyColumn fails to measure.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // The LazyColumn's own scope is passed as listScope, so the rows are emitted as lazy
            // items in this list rather than composed inside a nested container.
            jenisListContent(
                jenisList = filteredJenis,
                isWideScreen = isWideScreen,
                jenisItem = jenisItem,
                isEdit = isEdit,
                showDialog = showListDialog,
                listScope = this
            )
        }
    }
}

@Composable
private fun JenisDetailCard(jenis: JenisModel, modifier: Modifier = Modifier) {
    Card(
        modifier = modifier
            .fillMaxWidth()
            .semantics { contentDescription = "Detail jenis: ${jenis.nama.ifEmpty { jenis.kode }}" },
        elevation = CardDefaults.cardElevation(defaultElevation = 3.dp)
    ) {
        Column(modifier = Modifier.padding(24.dp)) {
            Text(
                text = "Detail Jenis",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(bottom = 16.dp)
            )
            HorizontalDivider(modifier = Modifier.padding(bottom = 16.dp))
            // An empty value shows "-" so the row still has visible content.
            DetailRow(label = "Kode", value = jenis.kode.ifEmpty { "-" })
            DetailRow(label = "Nama", value = jenis.nama.ifEmpty { "-" })
        }
    }
}
