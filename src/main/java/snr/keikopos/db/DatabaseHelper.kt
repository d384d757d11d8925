package snr.keikopos.db

import java.io.File

/** Holds the one open local database. */
object DatabaseHelper {
    @Volatile
    private var opened: KeikoDatabase? = null

    val database: KeikoDatabase
        get() = opened ?: synchronized(this) {
            opened ?: KeikoDatabase(getDatabasePath()).also { opened = it }
        }

    /** Closes the database; the next use opens `getDatabasePath()` again (tests point it at a temp file). */
    fun reset() = synchronized(this) {
        opened?.close()
        opened = null
    }
}

/** Whole content of the file at [path]. */
fun readFileBytes(path: String): ByteArray = File(path).readBytes()
