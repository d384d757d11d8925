/*
 * Keeps one RepositorySwitcher bound to whichever database DatabaseHelper currently has open, and
 * exposes its repositories through getters, along with one shared AuthRepository. The switcher is
 * checked against the live database on every read, so after DatabaseHelper.reset the next access
 * builds a fresh one.
 */
package snr.keikopos.db

import snr.keikopos.shared.repository.AuthRepository
import snr.keikopos.shared.repository.BarangRepository
import snr.keikopos.shared.repository.BoundedDeviceRepository
import snr.keikopos.shared.repository.LokasiRepository
import snr.keikopos.shared.repository.RepositorySwitcher
import snr.keikopos.shared.repository.SyncRepository

/** Makes the [RepositorySwitcher] over [DatabaseHelper.database]. */
object RepositoryHelper {
    @Volatile
    private var current: RepositorySwitcher? = null

    /** The switcher; rebuilt when the database was reopened. */
    val switcher: RepositorySwitcher
        get() = synchronized(this) {
            // Compared by identity. Reading DatabaseHelper.database may itself reopen the
            // database, and then the cached switcher no longer matches and is replaced.
            current?.takeIf { it.db === DatabaseHelper.database }
                ?: RepositorySwitcher(DatabaseHelper.database).also { current = it }
        }

    /** The cloud sign-in and upload service (Koin hands out this same instance). */
    val authRepository = AuthRepository()

    /**
     * Builds a new switcher even when the database has not changed.
     */
    fun resetSwitcher() = synchronized(this) {
        current = RepositorySwitcher(DatabaseHelper.database)
    }

    fun getBarangRepository(): BarangRepository = switcher.barangRepository
    fun getLokasiRepository(): LokasiRepository = switcher.lokasiRepository
    fun getBoundedDeviceRepository(): BoundedDeviceRepository = switcher.boundedDeviceRepository
    fun getSyncRepository(): SyncRepository = switcher.syncRepository

    // --- transaksi repositories (part B) ---
    fun getJualRepository(): snr.keikopos.shared.repository.JualRepository = switcher.jualRepository
    fun getDashboardRepository(): snr.keikopos.shared.repository.DashboardRepository = switcher.dashboardRepository
}
