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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import snr.keikopos.global.CustomInput
import snr.keikopos.models.CustomerModel

// Customer list section: a search field above a header row of column labels
// and the scrollable list of customers.
@Composable
private fun CustomerListSection(
    isWideScreen: State<Boolean>,
    searchText: MutableState<String>,
    filteredCustomer: MutableState<List<CustomerModel>>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        Row(
            modifier = Modifier
                .fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Typing only writes searchText; this section displays filteredCustomer as given and
            // does not filter it.
            CustomInput(
                value = searchText.value,
                onValueChange = { searchText.value = it },
                placeholder = "Kode atau nama...",
                modifier = Modifier.fillMaxWidth(),
                label = "Cari Daftar Customer",
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                contentDesc = "Cari customer berdasarkan kode atau nama"
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Header Row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 8.dp),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Header labels stay over their values only if each row built by customerListContent
            // uses these same weights and the same fixed 48.dp action column. Weights total 6.4,
            // so "Nama" gets 2/6.4, about 31% of the width left after the 48.dp column and six
            // 8.dp gaps.
            Text("Kode", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
            Text("Nama", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(2f))
            Text("Tipe", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.7f))
            Text("Telepon", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1.2f))
            Text("Saldo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.8f), textAlign = TextAlign.End)
            Text("Point", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(0.7f), textAlign = TextAlign.End)
            // This column has a fixed width and no weight, so it keeps 48.dp while the weighted
            // columns share the rest.
            Text("Aksi", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall, modifier = Modifier.width(48.dp), textAlign = TextAlign.Center)
        }
        HorizontalDivider()

        // As the last child, the list takes the height left below the search field and header and
        // scrolls within it.
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            // isWideScreen reaches only the rows; the header shows all seven columns at every
            // width.
            customerListContent(filteredCustomer, isWideScreen, customerItem, isEdit, showListDialog, this)
        }
    }
}
