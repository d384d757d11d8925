package snr.keikopos

import kotlinx.coroutines.runBlocking
import snr.keikopos.data.SessionManager
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import java.io.File

/** Points the program at a fresh temp database and an empty settings node, and reloads the session. */
object TestStore {
    fun fresh() {
        val file = File.createTempFile("keikopos", ".db").apply { delete(); deleteOnExit() }
        System.setProperty("keikopos.db.path", file.path)
        DatabaseHelper.reset()
        RepositoryHelper.resetSwitcher()
        settings.clear()
        runBlocking { SessionManager.getInstance().refreshLocalData() }
    }

    /** A fresh store holding a company, the ADMIN level and the user admin/admin. */
    fun seeded() {
        fresh()
        DbSeeder.seedNewTenant(DatabaseHelper.database, RepositoryHelper.switcher)
    }
}
