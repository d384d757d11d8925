/*
 * Holds report-menu state: the period bounds, the filters for item, location, customer, supplier,
 * user, status and account, and the holders for the report HTML, its URL and viewer visibility. It
 * also holds the labels, session, repository switcher, file name and downloader it is built with.
 * Its one shown method looks up a variant by id and turns it into a display label.
 */
package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.dao.BarangVarianDao
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher

// Coroutine lambda of the report menu: holds its captured state and the helper that
// resolves a variant's label from its id.
class LaporanMenuContentLambda4(
    private val labels: ProductionLabels,
    private val type: String,
    private val sessionManager: SessionManager,
    private val repositorySwitcher: RepositorySwitcher,
    private val fileName: String,
    private val fileDownloader: FileDownloader,
    private val selectedReport: MutableState<String>,
    private val dari: MutableState<String>,
    private val sampai: MutableState<String>,
    private val selectedBarang: MutableState<String>,
    private val selectedJenis: MutableState<String>,
    private val selectedLokasi: MutableState<String>,
    private val selectedMutasiFilter: MutableState<String>,
    private val selectedCustomer: MutableState<String>,
    private val selectedSupplier: MutableState<String>,
    private val selectedUserId: MutableState<String>,
    private val selectedStatus: MutableState<String>,
    private val selectedTipeProduksi: MutableState<String>,
    private val reportHtml: MutableState<String>,
    private val selectedCompareMode: MutableState<Boolean>,
    private val selectedAkun: MutableState<String>,
    private val reportUrl: MutableState<String>,
    private val showViewer: MutableState<Boolean>,
) {
    /** Resolve display label for a varian by id. */
    private fun resolveVarianLabel(varianDao: BarangVarianDao, varianId: String?): String {
        // A null id gives an empty label without querying the DAO.
        if (varianId == null) return ""
        // Any exception from the lookup also yields an empty label, so callers never see a
        // failure.
        return try {
            // runBlocking makes the suspend lookup synchronous, so the calling thread waits until
            // selectById returns.
            val v = runBlocking { varianDao.selectById(varianId) }
            if (v != null) {
                // A null nilai1 becomes empty text rather than the word null.
                val label = "${v.nilai1 ?: ""}"
                // For example, nilai1 "Merah" and nilai2 "XL" give "Merah / XL", while a null
                // nilai2 gives just "Merah".
                if (v.nilai2 != null) "$label / ${v.nilai2}" else label
            } else ""
        } catch (_: Exception) { "" }
    }
}
