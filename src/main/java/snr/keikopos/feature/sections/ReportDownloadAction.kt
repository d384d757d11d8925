/*
 * Holds the state of a two-argument suspend block that takes a coroutine scope and works over a
 * production label set, a session manager, a repository switcher, a file downloader and many
 * Compose mutable states for report filters and viewer output. It extends SuspendLambda, an
 * internal Kotlin runtime class, which is why visibility checks are suppressed for the file.
 * create builds a fresh instance sharing the same captured objects and states, and the label and
 * saved fields then carry the block's position and locals across suspensions.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package snr.keikopos.feature.sections

import androidx.compose.runtime.MutableState
import kotlin.Unit
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.CoroutineScope
import snr.keikopos.data.SessionManager
import snr.keikopos.feature.produksi.ProductionLabels
import snr.keikopos.services.FileDownloader
import snr.keikopos.shared.repository.RepositorySwitcher

/**
 * Suspend block of the report menu. The saved fields keep its locals across
 * suspension points.
 */
internal class ReportDownloadAction(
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
    completion: Continuation<in ReportDownloadAction>?,
) : SuspendLambda(2, completion as Continuation<Any?>?),
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    /**
     * Index of the point to resume from; every new instance starts at 0.
     */
    internal var label: Int = 0

    /**
     * Typed slots let Int, Long and Double locals survive suspension without boxing.
     */
    internal var savedInt0: Int = 0

    internal var savedLong0: Long = 0L

    internal var savedLong1: Long = 0L

    internal var savedDouble0: Double = 0.0

    /**
     * Only create writes this slot; it holds the value passed to create, which is the block's
     * first argument.
     */
    private var savedRef0: Any? = null

    /**
     * savedRef1 through savedRef30 are untyped, so any reader must cast back to the local's real
     * type.
     */
    internal var savedRef1: Any? = null

    internal var savedRef2: Any? = null

    internal var savedRef3: Any? = null

    internal var savedRef4: Any? = null

    internal var savedRef5: Any? = null

    internal var savedRef6: Any? = null

    internal var savedRef7: Any? = null

    internal var savedRef8: Any? = null

    internal var savedRef9: Any? = null

    internal var savedRef10: Any? = null

    internal var savedRef11: Any? = null

    internal var savedRef12: Any? = null

    internal var savedRef13: Any? = null

    internal var savedRef14: Any? = null

    internal var savedRef15: Any? = null

    internal var savedRef16: Any? = null

    internal var savedRef17: Any? = null

    internal var savedRef18: Any? = null

    internal var savedRef19: Any? = null

    internal var savedRef20: Any? = null

    internal var savedRef21: Any? = null

    internal var savedRef22: Any? = null

    internal var savedRef23: Any? = null

    internal var savedRef24: Any? = null

    internal var savedRef25: Any? = null

    internal var savedRef26: Any? = null

    internal var savedRef27: Any? = null

    internal var savedRef28: Any? = null

    internal var savedRef29: Any? = null

    internal var savedRef30: Any? = null

    /**
     * Builds a new instance rather than reusing this one, so each run of the block keeps its own
     * label and saved slots. The captured states are passed by reference, so every instance reads
     * and writes the same MutableState objects.
     */
    override fun create(`value`: Any?, completion: Continuation<*>): Continuation<Unit> {
        val instance = ReportDownloadAction(labels, type, sessionManager, repositorySwitcher, fileName, fileDownloader, selectedReport, dari, sampai, selectedBarang, selectedJenis, selectedLokasi, selectedMutasiFilter, selectedCustomer, selectedSupplier, selectedUserId, selectedStatus, selectedTipeProduksi, reportHtml, selectedCompareMode, selectedAkun, reportUrl, showViewer, completion as Continuation<in ReportDownloadAction>)
        // Set after construction because the constructor takes no parameter for the block
        // argument.
        instance.savedRef0 = value

        return instance
    }
}
