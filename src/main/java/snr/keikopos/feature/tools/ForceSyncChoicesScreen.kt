/*
 * Lets the user start a sync at once, or flag every transaction in four tables as unsent and then
 * sync, and shows the unsent count per table. The counts and the reset run as raw SQL on the
 * database's shared JDBC connection, with table names taken from SYNC_FLAGGED_TABLES. The screen
 * reads BackgroundSyncManager's syncing flag and last result as state. The resend action must mark
 * the rows before it triggers the sync, so that the sync picks them up.
 */
package snr.keikopos.feature.tools

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudUpload
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import snr.keikopos.db.DatabaseHelper
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.global.CommonSurfaceCard
import snr.keikopos.global.CommonTopAppBar
import snr.keikopos.global.CommonUiDimens
import snr.keikopos.global.CustomButton
import snr.keikopos.global.CustomOutlinedButton
import snr.keikopos.services.BackgroundSyncManager

/** Tables whose rows carry an isSync flag that the sync pushes while it is 0. */
internal val SYNC_FLAGGED_TABLES = listOf("jual_head", "beli_head", "retur_jual_head", "retur_beli_head")

/** Rows not yet sent to the server, per table. */
internal fun unsyncedCounts(db: KeikoDatabase): Map<String, Long> = synchronized(db.connection) {
    SYNC_FLAGGED_TABLES.associateWith { t ->
        db.connection.createStatement().use { st ->
            st.executeQuery("SELECT COUNT(*) FROM $t WHERE isSync = 0").use { if (it.next()) it.getLong(1) else 0L }
        }
    }
}

/** Marks every transaction as not sent, so the next sync sends all of them again. */
internal fun markAllUnsynced(db: KeikoDatabase): Int = db.transaction {
    // All four updates run inside one transaction. With no WHERE clause each UPDATE touches every
    // row, so the sum is the total row count; for example, 5 jual_head rows and 2 beli_head rows
    // give 7.
    SYNC_FLAGGED_TABLES.sumOf { t -> db.connection.createStatement().use { it.executeUpdate("UPDATE $t SET isSync = 0") } }
}

/** Force sync: run a sync now, or send every transaction again (all rows flagged unsent, then sync). */
@Composable
fun ForceSyncChoicesScreen(onBackClick: () -> Unit) {
    val db = DatabaseHelper.database
    val isSyncing by BackgroundSyncManager.isSyncing.collectAsState()
    val lastResult by BackgroundSyncManager.getLastSyncResult().collectAsState()
    // Read during the first composition and kept; it is refreshed only after the resend button is
    // pressed, not when a sync finishes.
    var counts by remember { mutableStateOf(unsyncedCounts(db)) }
    var info by remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        CommonTopAppBar(
            title = "Force Sync",
            subtitle = "Sinkronisasi paksa data transaksi",
            onBack = onBackClick,
            actions = ComposableSingletonsForceSyncChoicesScreen.syncHelpButton
        )
        Column(Modifier.padding(CommonUiDimens.spacingMd), verticalArrangement = Arrangement.spacedBy(CommonUiDimens.spacingMd)) {
            CommonSurfaceCard(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(CommonUiDimens.spacingMd)) {
                    Text("Belum terkirim", fontWeight = FontWeight.Bold)
                    counts.forEach { (t, n) -> Text("$t: $n", style = MaterialTheme.typography.bodySmall) }
                }
            }
            // Both buttons are disabled while a sync runs, so a reset cannot start in the middle
            // of one.
            CustomButton(
                text = "Sinkron Sekarang",
                icon = Icons.Default.Sync,
                isLoading = isSyncing,
                enabled = !isSyncing,
                onClick = { BackgroundSyncManager.triggerImmediateSync() },
                modifier = Modifier.fillMaxWidth()
            )
            // Marking comes before the sync is triggered, so the sync sees every row as unsent;
            // the counts are reread in between to show the new totals.
            CustomOutlinedButton(
                text = "Kirim Ulang Semua Transaksi",
                icon = Icons.Default.CloudUpload,
                enabled = !isSyncing,
                onClick = {
                    val n = markAllUnsynced(db)
                    counts = unsyncedCounts(db)
                    info = "$n transaksi ditandai untuk dikirim ulang"
                    BackgroundSyncManager.triggerImmediateSync()
                },
                modifier = Modifier.fillMaxWidth()
            )
            // The resend message stays until the screen leaves composition.
            info?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
            // Shows the manager's last sync result, in the primary color on success and the error
            // color otherwise.
            lastResult?.let {
                Text(it.message, color = if (it.success) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.error)
            }
        }
    }
}
