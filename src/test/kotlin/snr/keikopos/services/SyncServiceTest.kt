/*
 * Tests LOCAL_LAN sync from a fresh client store to a ServerManager running in-process on a second
 * database file. setUp starts the server on a free port and points the client's settings at it.
 * tearDown stops the server and closes its database. One test pushes a queued client row, pulls
 * server rows, then checks that a second run moves nothing. The other makes the server reject a
 * row and checks how the client marks it failed.
 */
package snr.keikopos.services

import kotlinx.coroutines.runBlocking
import snr.keikopos.TestStore
import snr.keikopos.data.AppSettingService
import snr.keikopos.db.KeikoDatabase
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.STAND_ALONETransaction
import snr.keikopos.shared.repository.SyncRepository
import java.io.File
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** LOCAL_LAN sync against the real ServerManager, which runs over its own (second) database file. */
class SyncServiceTest {
    private lateinit var serverDb: KeikoDatabase
    private lateinit var serverRepo: SyncRepository

    @BeforeTest
    fun setUp() {
        TestStore.fresh()
        // Deleted straight away so KeikoDatabase creates the file itself. deleteOnExit removes it
        // when the JVM ends.
        val file = File.createTempFile("keikopos-server", ".db").apply { delete(); deleteOnExit() }
        serverDb = KeikoDatabase(file.path)
        serverRepo = SyncRepository(serverDb)
        // Port 0 lets the server pick a free port, which getPort then reports for the client
        // address.
        assertTrue(ServerManager.startServer(0, serverDb))
        AppSettingService().apply {
            setOperationMode("LOCAL_LAN")
            setLocalServerIp("127.0.0.1:${ServerManager.getPort()}")
        }
    }

    @AfterTest
    fun tearDown() {
        ServerManager.stopServer()
        serverDb.close()
    }

    @Test
    fun pushesQueuedRowsAndPullsTheServersRows() = runBlocking {
        val client = RepositoryHelper.getSyncRepository()
        // A client row not yet synced, so it is waiting in the push queue.
        client.saveTransaction(STAND_ALONETransaction(id = "K1-001", jsonReceipt = """{"total":5000}""", type = "JUAL"))
        // A row already on the server and marked synced, for the client to pull.
        serverRepo.saveTransaction(STAND_ALONETransaction(id = "K2-001", backendId = "K2-001", status = "Synced", type = "JUAL"))

        val result = SyncService().sync()!!
        assertTrue(result.success, result.message)
        assertEquals(1, result.pushed)
        assertEquals(2, result.pulled) // K2-001 and K1-001 echoed back
        // Each pushed row leaves the unsynced queue.
        assertTrue(client.getAllUnsyncedTransactions().isEmpty())
        val onServer = serverRepo.getTransactionsSince(0).map { it.second }.first { it.id == "K1-001" }
        assertEquals("""{"total":5000}""", onServer.jsonReceipt)
        val onClient = client.getTransactionsSince(0).map { it.second }.associateBy { it.id }
        // After the push, the client row's backendId is the same as its own id.
        assertEquals("K1-001", onClient.getValue("K1-001").backendId)
        // The pulled server row keeps its Synced status on the client.
        assertEquals("Synced", onClient.getValue("K2-001").status)

        // The pull cursor: nothing new the second time.
        val again = SyncService().sync()!!
        assertTrue(again.success, again.message)
        assertEquals(0, again.pushed)
        assertEquals(0, again.pulled)
    }

    @Test
    fun rejectedRowIsMarkedFailedAndRunIsNotSuccessful() = runBlocking {
        val client = RepositoryHelper.getSyncRepository()
        // A blank id, which the server rejects.
        client.saveTransaction(STAND_ALONETransaction(id = " ", type = "JUAL"))

        val result = SyncService().sync()!!
        assertFalse(result.success)
        // One rejected row makes the whole run unsuccessful.
        assertEquals(1, result.failed)
        val row = client.getAllUnsyncedTransactions().single()
        assertEquals("Failed", row.status)
        assertEquals(1, row.attempts)
        // The row stays in the unsynced queue with status Failed, one attempt and the HTTP status
        // as its error.
        assertEquals("HTTP 400", row.errorMessage)
    }
}
