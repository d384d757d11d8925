package snr.keikopos.feature.transaksi.expedisi

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import snr.keikopos.db.dao.ExpedisiDao

// List body: an empty-state text, or the lazy list of expedisi items.
@Composable
private fun ExpedisiListContent(
    filteredList: List<ExpedisiEntity>,
    hutangBalanceMap: MutableState<Map<Int, Double>>,
    isEditDelegate: MutableState<Boolean>,
    editItemDelegate: MutableState<ExpedisiEntity?>,
    showFormDialogDelegate: MutableState<Boolean>,
    showBayarDialogDelegate: MutableState<ExpedisiEntity?>,
    showHistoryItemDelegate: MutableState<ExpedisiEntity?>,
    showDeleteConfirmIdDelegate: MutableState<Int?>
) {
    if (filteredList.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Belum ada data expedisi", color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
    } else {
        LazyColumn(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The state holders themselves are passed on, not their current values, so item
            // actions write to the same state this screen reads.
            expedisiItemList(
                filteredList,
                hutangBalanceMap,
                isEditDelegate,
                editItemDelegate,
                showFormDialogDelegate,
                showBayarDialogDelegate,
                showHistoryItemDelegate,
                showDeleteConfirmIdDelegate
            )
        }
    }
}

// Saves the form only when a name has been entered.
private fun saveExpedisi(
    scope: CoroutineScope,
    namaDelegate: MutableState<String>,
    dao: ExpedisiDao,
    loadData: suspend () -> Unit,
    editItemDelegate: MutableState<ExpedisiEntity?>,
    alamatDelegate: MutableState<String>,
    teleponDelegate: MutableState<String>,
    bankDelegate: MutableState<String>,
    noRekeningDelegate: MutableState<String>,
    namaRekeningDelegate: MutableState<String>,
    keteranganDelegate: MutableState<String>,
    showFormDialogDelegate: MutableState<Boolean>
) {
    // A name of only whitespace counts as blank. Then no coroutine is launched and no form state
    // is changed, including showFormDialogDelegate.
    if (namaValue(namaDelegate).isBlank()) return
    // This returns at once, and the save runs later inside scope. Callers cannot rely on the data
    // being stored when saveExpedisi returns.
    scope.launch(block = expedisiSaveBlock(
        dao, loadData, editItemDelegate,
        namaDelegate, alamatDelegate, teleponDelegate,
        bankDelegate, noRekeningDelegate, namaRekeningDelegate,
        keteranganDelegate,
        showFormDialogDelegate
    ))
}

/**
 * These wrappers forward the raw input text without trimming or checks. The only check on the name
 * is the blank test in saveExpedisi.
 */
private fun onNamaChange(namaDelegate: MutableState<String>, it: String) { setNama(namaDelegate, it) }
private fun onAlamatChange(alamatDelegate: MutableState<String>, it: String) { setAlamat(alamatDelegate, it) }
private fun onTeleponChange(teleponDelegate: MutableState<String>, it: String) { setTelepon(teleponDelegate, it) }
private fun onBankChange(bankDelegate: MutableState<String>, it: String) { setBank(bankDelegate, it) }
private fun onNoRekeningChange(noRekeningDelegate: MutableState<String>, it: String) { setNoRekening(noRekeningDelegate, it) }
private fun onNamaRekeningChange(namaRekeningDelegate: MutableState<String>, it: String) { setNamaRekening(namaRekeningDelegate, it) }
private fun onKeteranganChange(keteranganDelegate: MutableState<String>, it: String) { setKeterangan(keteranganDelegate, it) }
