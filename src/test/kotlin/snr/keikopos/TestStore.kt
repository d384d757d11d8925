package snr.keikopos

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper
import java.io.File

/** Points the program at a fresh temp database and an empty settings node. */
object TestStore {
    init {
        System.setProperty("keikopos.settings.node", "snr.keikopos.test")
    }

    fun fresh() {
        val file = File.createTempFile("keikopos", ".db").apply { delete(); deleteOnExit() }
        System.setProperty("keikopos.db.path", file.path)
        DatabaseHelper.reset()
        RepositoryHelper.resetSwitcher()
        settings.clear()
    }

    /** A fresh store holding a company, the ADMIN level and the user admin/admin. */
    fun seeded() {
        fresh()
        DbSeeder.seedNewTenant(DatabaseHelper.database, RepositoryHelper.switcher)
    }
}
