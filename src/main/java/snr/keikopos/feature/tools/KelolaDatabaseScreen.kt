/*
 * Shows a database maintenance screen with three tabs: info, backup and a danger zone. Each action
 * card passes a suspend job to `run`, which executes it on the IO dispatcher and shows the
 * returned text, or "Gagal: " plus the exception message, in a snackbar. The snackbar colour comes
 * from the shared `toastLevel` state, which `run` sets before the job starts.
 * `DatabaseMaintenance` runs raw SQL on `db.connection`, locking on that connection object for
 * each statement. Restore copies the newest backup file over the live database path.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomToastSnackbar
import snr.keikopos.global.ModernTab
import snr.keikopos.global.ModernTabItem
import snr.keikopos.global.ToastLevel
import snr.keikopos.theme.neonAqua
import snr.keikopos.theme.successSoft
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.getDatabasePath
import snr.keikopos.global.CustomDialog
import snr.keikopos.global.DialogType
import java.io.File

@Composable
fun KelolaDatabaseScreen(onBack: () -> Unit) {
    // Tab id as a string; it must match the ids in `tabs` and the branches of the `when` below, or
    // the content area stays empty.
    var selectedTab by remember { mutableStateOf("info") }
    // Shared by every job: the snackbar reads it when it draws, so it holds the level set by the
    // most recent `run` call.
    var toastLevel by remember { mutableStateOf(ToastLevel.Info) }
    val snackbarHostState = remember { SnackbarHostState() }
    // The scope is tied to this composable, so leaving the screen cancels a pending job's
    // coroutine before its snackbar appears.
    val scope = rememberCoroutineScope()
    // Runs one maintenance job off the UI thread and reports its result in the snackbar.
    val run: (ToastLevel, suspend () -> String) -> Unit = { level, job ->
        scope.launch {
            val msg = try {
                toastLevel = level
                // The job runs off the main thread. Its returned string becomes the snackbar text,
                // and its requested level stays unless it throws.
                withContext(Dispatchers.IO) { job() }
            } catch (e: Exception) {
                // Any failure overrides the requested level, so a thrown exception always shows as
                // Danger with its message.
                toastLevel = ToastLevel.Danger
                "Gagal: ${e.message}"
            }
            // `showSnackbar` suspends until the snackbar is dismissed, so later messages wait
            // their turn in the host state.
            snackbarHostState.showSnackbar(msg)
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .onKeyEvent { key ->
                if (key.type == KeyEventType.KeyDown && (key.key == Key.Escape || key.key == Key.Back)) {
                    onBack()
                    true
                } else {
                    false
                }
            }
    ) {
        CommonTopAppBar(title = "Kelola Database", onBack = onBack, actions = {})
        SnackbarHost(hostState = snackbarHostState) { data ->
            CustomToastSnackbar(data = data, level = toastLevel)
        }

        Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
            val tabs = listOf(
                ModernTabItem("info", "Info", Icons.Default.Info),
                ModernTabItem("backup", "Backup", Icons.Default.Backup),
                ModernTabItem("danger", "Bahaya", Icons.Default.Warning)
            )

            ModernTab(
                items = tabs,
                selectedId = selectedTab,
                onTabSelected = { selectedTab = it },
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
                scrollable = false,
                showIcon = true
            )

            // No `else` branch, so an unknown tab id renders nothing below the tabs.
            when (selectedTab) {
                "info" -> InfoTab(run)
                "backup" -> BackupTab(run)
                "danger" -> DangerTab(run)
            }
        }
    }
}

@Composable
private fun InfoTab(run: (ToastLevel, suspend () -> String) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item { InfoCard() }
        // `DatabaseHelper.database` is read inside the job, so the job uses whatever instance is
        // current when it runs, not when the card was composed.
        item { ActionCard("Vacuum Database", "Kompak database untuk memperkecil ukuran.", Icons.Default.CleaningServices, MaterialTheme.colorScheme.tertiary, onClick = { run(ToastLevel.Success) { DatabaseMaintenance.vacuum(DatabaseHelper.database) } }) }
        item { ActionCard("Rebuild Index", "Bangun ulang indeks untuk optimasi query.", Icons.Default.Tune, neonAqua, onClick = { run(ToastLevel.Success) { DatabaseMaintenance.reindex(DatabaseHelper.database) } }) }
    }
}

@Composable
private fun BackupTab(run: (ToastLevel, suspend () -> String) -> Unit) {
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        // Shows the folder that backup writes to and restore reads from, both through
        // `backupDir()`.
        item { Text("Folder backup: ${DatabaseMaintenance.backupDir().path}", style = MaterialTheme.typography.bodySmall) }
        // The message is built from the returned file's name, for example the name
        // `keikopos-yyyyMMdd-HHmmss.db` with the current time filled in.
        item { ActionCard("Backup Database", "Simpan salinan database ke file.", Icons.Default.Backup, successSoft, onClick = { run(ToastLevel.Success) { "Backup tersimpan: " + DatabaseMaintenance.backup(DatabaseHelper.database).name } }) }
        // Restore does not take the current database as an argument; `restoreLatest` reads the
        // path from `DatabaseHelper` itself.
        item { ActionCard("Restore Database", "Pulihkan database dari file backup.", Icons.Default.Restore, MaterialTheme.colorScheme.primary, onClick = { run(ToastLevel.Success) { DatabaseMaintenance.restoreLatest() } }) }
    }
}

@Composable
private fun DangerTab(run: (ToastLevel, suspend () -> String) -> Unit) {
    // The confirm flag lives only while this tab is composed, so switching tabs closes an open
    // dialog.
    var confirm by remember { mutableStateOf(false) }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(12.dp), contentPadding = PaddingValues(vertical = 12.dp)) {
        item { Text("Tindakan di tab ini tidak bisa dibatalkan. Buat backup terlebih dahulu.", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium) }
        item { ActionCard("Hapus Semua Transaksi", "Hapus penjualan, pembelian, retur, jurnal. Master data tetap tersimpan.", Icons.Default.DeleteSweep, MaterialTheme.colorScheme.error, onClick = { confirm = true }) }
    }
    if (confirm) {
        CustomDialog(
            title = "Hapus Semua Transaksi?",
            message = "Semua transaksi dan jurnal akan dihapus permanen.",
            confirmText = "Hapus",
            dialogType = DialogType.QUESTION,
            onConfirm = { confirm = false; run(ToastLevel.Danger) { DatabaseMaintenance.deleteAllTransactions(DatabaseHelper.database) } },
            onDismiss = { confirm = false }
        )
    }
}

@Composable
private fun ActionCard(
    title: String,
    description: String,
    icon: ImageVector,
    color: Color,
    isLoading: Boolean = false,
    onClick: () -> Unit
) {
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth(), onClick = onClick) {
        Row(modifier = Modifier.padding(CommonUiDimens.spacingMd).fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd), verticalAlignment = Alignment.CenterVertically) {
            // The icon tile uses the card's colour at 12% opacity as its background, and the icon
            // itself is drawn in the full colour.
            Surface(modifier = Modifier.size(40.dp), shape = RoundedCornerShape(CommonUiDimens.cornerMd), color = color.copy(alpha = 0.12f)) {
                Box(contentAlignment = Alignment.Center) { Icon(icon, "", modifier = Modifier.size(22.dp), tint = color) }
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(title, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                Text(description, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp, style = MaterialTheme.typography.bodySmall)
            }
            // The chevron uses `title` as its content description, while the leading icon has an
            // empty one.
            if (isLoading) CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp) else Icon(Icons.Default.ChevronRight, title, modifier = Modifier.size(20.dp), tint = color)
        }
    }
}

// Database file, size and row counts of the main tables.
@Composable
private fun InfoCard() {
    // `remember` has no keys, so the file size and counts are read once, on the main thread, when
    // the card enters composition. After vacuum or delete they stay stale until the tab is left
    // and reopened.
    val info = remember { DatabaseMaintenance.info(DatabaseHelper.database) }
    CommonSurfaceCard(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(CommonUiDimens.spacingMd)) {
            info.forEach { (label, value) ->
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                    Text(label, style = MaterialTheme.typography.bodySmall)
                    Text(value, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

/** Maintenance of the local SQLite file: vacuum, reindex, backup/restore, clearing transactions. */
object DatabaseMaintenance {
    /** Transaction tables; master data (items, partners, accounts, users…) stays. */
    val TRANSACTION_TABLES = listOf(
        "jual_head", "jual_detail", "jual_void", "diskon_override", "temp_transaksi",
        "beli_head", "beli_detail", "uang_muka_supplier", "hutang", "piutang", "bilyet_giro", "hutang_expedisi",
        "retur_jual_head", "retur_jual_detail", "retur_beli_head", "retur_beli_detail",
        "jurnal_head", "jurnal_detail", "saldo_akun", "period_status",
        "transfer_stock", "stock_opname", "biaya_operasional", "hitung_kas",
        "production_order", "production_result", "production_material_use", "production_overhead_cost",
        "resto_cart", "order_restoran", "order_item_note", "mopul_prepaid", "mopul_postpaid", "stand_alone_transaction",
    )

    /**
     * Locks on the connection object, so these statements never interleave with other code that
     * synchronizes on the same object. The statement is closed by `use` even when `execute`
     * throws.
     */
    private fun execute(db: KeikoDatabase, sql: String) = synchronized(db.connection) {
        db.connection.createStatement().use { it.execute(sql) }
    }

    private fun count(db: KeikoDatabase, table: String): Long = synchronized(db.connection) {
        // The table name is spliced into the SQL, so only fixed names are passed in. `COUNT(*)`
        // always yields one row; the 0L fallback covers an empty result set.
        db.connection.createStatement().use { st -> st.executeQuery("SELECT COUNT(*) FROM $table").use { if (it.next()) it.getLong(1) else 0L } }
    }

    fun info(db: KeikoDatabase): List<Pair<String, String>> {
        val file = File(db.path)
        return listOf(
            "File" to file.path,
            "Ukuran" to "${file.length() / 1024} KB",
            "Barang" to count(db, "barang").toString(),
            "Penjualan" to count(db, "jual_head").toString(),
            "Pembelian" to count(db, "beli_head").toString(),
            "Jurnal" to count(db, "jurnal_head").toString(),
        )
    }

    fun vacuum(db: KeikoDatabase): String {
        // Size is measured from the file before and after. SQLite refuses VACUUM inside an open
        // transaction, so it runs here as a standalone statement.
        val before = File(db.path).length()
        execute(db, "VACUUM")
        return "Vacuum selesai: ${before / 1024} KB -> ${File(db.path).length() / 1024} KB"
    }

    fun reindex(db: KeikoDatabase): String {
        execute(db, "REINDEX")
        return "Indeks dibangun ulang"
    }

    /**
     * `backup` lives next to the database file. If the path has no parent, `File(null, "backup")`
     * resolves relative to the working directory.
     */
    fun backupDir(): File = File(File(getDatabasePath()).parentFile, "backup")

    /** Writes a consistent copy of the database (VACUUM INTO) into [backupDir]. */
    fun backup(db: KeikoDatabase, dir: File = backupDir()): File {
        // `mkdirs` returns false when the folder already exists; that result is ignored, and a
        // real failure surfaces when VACUUM INTO cannot write.
        dir.mkdirs()
        // The timestamp goes down to the second, so two backups in the same second get the same
        // name, and VACUUM INTO fails if the target file already exists and is not empty.
        val target = File(dir, "keikopos-" + java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(java.util.Date()) + ".db")
        synchronized(db.connection) {
            // The target path is bound as a parameter rather than spliced into the SQL, and the
            // lock is held for the whole copy.
            db.connection.prepareStatement("VACUUM INTO ?").use { it.setString(1, target.path); it.execute() }
        }
        return target
    }

    /** Replaces the database with the newest backup and reopens it. */
    fun restoreLatest(dir: File = backupDir()): String {
        // `listFiles` returns null when the folder is missing, and `maxByOrNull` returns null when
        // no `.db` file exists. Both cases throw, and `run` shows the message as "Gagal: …". The
        // newest file is chosen by modification time, not by name.
        val latest = dir.listFiles { f -> f.name.endsWith(".db") }?.maxByOrNull { it.lastModified() }
            ?: throw IllegalStateException("Belum ada file backup di ${dir.path}")
        // The path is read before `reset()` so that the copy targets the file the current database
        // was opened from.
        val path = DatabaseHelper.database.path
        DatabaseHelper.reset()
        // This overwrites the live file in place. If the copy throws, `resetSwitcher()` is skipped
        // and the exception reaches `run`.
        latest.copyTo(File(path), overwrite = true)
        snr.keikopos.db.RepositoryHelper.resetSwitcher()
        return "Database dipulihkan dari ${latest.name}"
    }

    fun deleteAllTransactions(db: KeikoDatabase): String {
        // Tables are cleared in list order. Each DELETE goes through `execute`, which takes the
        // connection lock per statement inside the `db.transaction` block.
        db.transaction { TRANSACTION_TABLES.forEach { execute(db, "DELETE FROM $it") } }
        return "Semua transaksi dihapus"
    }
}
