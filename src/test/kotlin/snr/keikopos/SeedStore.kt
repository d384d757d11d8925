package snr.keikopos

import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.DbSeeder
import snr.keikopos.db.RepositoryHelper

/**
 * Puts a company, the ADMIN access level (every permission), the user admin (password `admin`)
 * and the location TK into the local database, so the start goes to the user login (README).
 */
fun main() {
    DbSeeder.seedNewTenant(DatabaseHelper.database, RepositoryHelper.switcher)
    println("Seeded ${DatabaseHelper.database.path}")
}
