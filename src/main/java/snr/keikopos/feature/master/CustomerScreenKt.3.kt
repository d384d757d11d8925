package snr.keikopos.feature.master

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.models.CustomerModel

// Puts the scanned barcode into the form, looks up an existing customer and closes the scanner.
private fun onBarcodeScanned(
    scope: CoroutineScope,
    customerItem: MutableState<CustomerModel>,
    checkExisting: suspend () -> Unit,
    focusNama: FocusRequester,
    showScanner: MutableState<Boolean>,
    barcode: String,
) {
    // The barcode is stored before the lookup starts so that checkExisting sees it in the form.
    customerItem.value = customerItem.value.copy(barcode = barcode)
    // launch does not wait for the lookup, so the scanner below closes without waiting for it to
    // finish.
    scope.launch {
        checkExisting()
        // Focus moves to the name field only after checkExisting returns, so it follows any
        // changes the lookup makes.
        focusNama.requestFocus()
    }
    showScanner.value = false
}

private fun onSearchTextChange(searchText: MutableState<String>, text: String) {
    searchText.value = text
}

// Customer rows, followed by an empty-state card when the filtered list is empty.
private fun LazyListScope.customerListContent(
    filteredCustomer: MutableState<List<CustomerModel>>,
    isWideScreen: State<Boolean>,
    customerItem: MutableState<CustomerModel>,
    isEdit: MutableState<Boolean>,
    showListDialog: MutableState<Boolean>,
) {
    // The list is read once so every row and the list handed to each row come from the same
    // snapshot.
    val data = filteredCustomer.value
    items(
        items = data,
        itemContent = { customer ->
            customerItemContent(
                list = data,
                isWideScreen = isWideScreen.value,
                customerItem = customerItem,
                isEdit = isEdit,
                showListDialog = showListDialog,
            )(customer)
        },
    )

    // With no matches, this card is the only item, since the rows above add nothing.
    if (filteredCustomer.value.isEmpty()) {
        item {
            Box(
                Modifier.fillMaxSize(1f).padding(15.dp),
                Alignment.Center,
            ) {
                Card(
                    shape = RoundedCornerShape(20.dp),
                    elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White),
                    modifier = Modifier.padding(30.dp)
                ) {
                    Column(
                        Modifier.padding(
                            horizontal = 30.dp,
                            vertical = 40.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(20.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The description "Warning" is what accessibility services read for this
                        // icon.
                        Icon(
                            Icons.Outlined.Group,
                            "Warning",
                            modifier = Modifier.size(50.dp),
                            tint = Color(0xFF023667),
                        )
                        Text(
                            "Data kosong",
                            color = MaterialTheme.colorScheme.primary,
                            fontSize = 11.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                        )
                    }
                }
            }
        }
    }
}
