/*
 * Runs registerBoundedDevice and smallWarningCheck against a freshly seeded store and checks the
 * states they write. Each test starts from TestStore.seeded() with a Small plan and device DEV-1
 * on terminal K1 with hardware HW-1. The mutable states stand in for the screen fields those
 * functions fill.
 */
package snr.keikopos.feature

import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import snr.keikopos.TestStore
import snr.keikopos.data.SessionManager
import snr.keikopos.db.RepositoryHelper
import snr.keikopos.models.BoundedDeviceModel
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** The main screen's start-up checks: the device limit and the Small plan warning. */
class StartChecksTest {
    /**
     * The session is a shared singleton, so store() sets its plan and device fields again before
     * every test.
     */
    private val sm = SessionManager.getInstance()
    private val terminal = mutableStateOf("")
    private val conflict = mutableStateOf("")
    private val newTerminal = mutableStateOf("")
    private val showTerminal = mutableStateOf(false)
    private val limitMessage = mutableStateOf("")
    private val showLimit = mutableStateOf(false)

    @BeforeTest
    fun store() {
        TestStore.seeded()
        sm.muType = "Small"
        sm.terminalId = "K1"
        sm.hardwareId = "HW-1"
        sm.deviceId = "DEV-1"
    }

    private fun register() = runBlocking {
        registerBoundedDevice(sm, terminal, conflict, newTerminal, showTerminal, limitMessage, showLimit)
    }

    private val devices get() = RepositoryHelper.getBoundedDeviceRepository()

    @Test
    fun firstDeviceIsBoundAndASecondOneIsRefusedOnSmall() {
        register()
        assertEquals("K1", devices.getByDeviceId("DEV-1")?.terminalId)
        assertFalse(showLimit.value)

        // This is a second device with a new terminal and new hardware. Under Small, the bound
        // DEV-1 already fills the one slot (1/1), so DEV-2 must stay unstored.
        sm.deviceId = "DEV-2"; sm.terminalId = "K2"; sm.hardwareId = "HW-2"
        register()
        assertTrue(showLimit.value)
        assertTrue(limitMessage.value.contains("1/1"))
        assertEquals(null, devices.getByDeviceId("DEV-2"))
    }

    @Test
    fun terminalHeldByAnotherDeviceAsksForANewOne() {
        // K1 already belongs to the active DEV-X. DEV-1 asking for K1 is therefore asked to pick a
        // new terminal and is not bound.
        devices.upsert(BoundedDeviceModel(id = "BND-X", deviceId = "DEV-X", terminalId = "K1", isActive = true))
        register()
        assertTrue(showTerminal.value)
        assertEquals(null, devices.getByDeviceId("DEV-1"))
    }

    @Test
    fun hardwareSeenBeforeIsBlockedUnderANewDeviceId() {
        // The old binding is soft-deleted but still carries HW-1, so a new device id on the same
        // hardware is refused.
        devices.upsert(BoundedDeviceModel(id = "BND-OLD", deviceId = "DEV-OLD", terminalId = "K9", hardwareId = "HW-1", isDeleted = true))
        register()
        assertTrue(showLimit.value)
        assertTrue(limitMessage.value.contains("pernah didaftar"))
    }

    @Test
    fun smallPlanNearItsLocationLimitWarnsOncePerRun() = runBlocking {
        // The once-per-run flag lives on MainScreen. Clearing it keeps this test independent of
        // what ran before.
        MainScreen.smallWarningShownOnce = false
        val show = mutableStateOf(false)
        smallWarningCheck(sm, mutableIntStateOf(0), mutableIntStateOf(0), mutableIntStateOf(0), show)
        assertTrue(show.value)
        show.value = false
        // The flag is now set, so the second call leaves show false, which shows the warning
        // appears only once.
        smallWarningCheck(sm, mutableIntStateOf(0), mutableIntStateOf(0), mutableIntStateOf(0), show)
        assertFalse(show.value)
    }
}
