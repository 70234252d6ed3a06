/*
 * Checks the phases that RecoveryOrchestrator records in steps, and the hint it leaves. The
 * orchestrator is wired to new probe, Wi-Fi and VPN managers, and its messages go to log. A
 * working connection stops after detection. A dead one runs every phase and ends waiting for the
 * user. A trusted network is tried before a stronger untrusted one.
 */
package ru.belsavo.app.network

import android.net.wifi.ScanResult
import android.net.wifi.WifiManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belsavo.app.Host
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.RecoveryPhase

@RunWith(RobolectricTestRunner::class)
class RecoveryOrchestratorTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val log = mutableListOf<String>()

    @Before
    fun setUp() = Host.reset()

    /**
     * The trailing lambda is the orchestrator's message sink; the assertions on log depend on it.
     */
    private fun orchestrator() =
        RecoveryOrchestrator(app, NetworkProbe(app), WifiFailoverManager(app), MiniVpnManager(app)) { log += it }

    @Test
    fun goodConnectionEndsAtOnce() {
        val recovery = orchestrator()
        // EXCELLENT at detection skips every remedy, so only DETECTING and SUCCESS are recorded.
        Host.farSide().use { assertEquals(ConnectionQuality.EXCELLENT, Host.await { recovery.runFullRecovery() }) }
        assertEquals(listOf(RecoveryPhase.DETECTING, RecoveryPhase.SUCCESS), recovery.steps.map { it.phase })
        assertTrue(recovery.steps.all { it.completed && !it.inProgress })
        assertEquals("Интернет работает", recovery.hint!!.title)
        assertTrue(recovery.hint!!.explanation.contains("качество отличное"))
    }

    @Test
    fun exhaustedRecoveryAsksTheUser() {
        val recovery = orchestrator()
        assertEquals(ConnectionQuality.POOR, Host.await { recovery.runFullRecovery() })
        // Without farSide nothing answers, so each phase runs in this order and the result is
        // POOR.
        assertEquals(listOf(RecoveryPhase.DETECTING, RecoveryPhase.SCANNING_WIFI, RecoveryPhase.SWITCHING_WIFI,
            RecoveryPhase.MOBILE_FALLBACK, RecoveryPhase.WHITELIST_CHECK, RecoveryPhase.VPN_ROTATION, RecoveryPhase.NEEDS_USER), recovery.steps.map { it.phase })
        assertTrue(recovery.steps.dropLast(1).all { it.completed && !it.inProgress })
        // Only NEEDS_USER is left in progress, because it waits for a manual choice.
        assertTrue(recovery.steps.last().inProgress && !recovery.steps.last().completed)
        // steps[4] is WHITELIST_CHECK, and its detail is the RussianWhitelist summary for no
        // answers.
        assertEquals("Белые IP недоступны — переключаем VPN/сеть", recovery.steps[4].detail)
        assertEquals(RecoveryPhase.NEEDS_USER, recovery.phase)
        assertEquals("Автоперебор исчерпан. Выберите Wi-Fi или VPN-точку вручную.", recovery.hint!!.explanation)
        assertTrue("Нет подходящей резервной Wi-Fi — добавьте доверенные сети" in log)
    }

    @Test
    fun aTrustedNetworkIsTriedBeforeAStrongerOne() {
        AuthorizedNetworkStore(app).authorize("Home")
        // Both networks share band and security, so trust is the only thing that can put Home at
        // -80 dBm ahead of Strong at -30 dBm.
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf("Strong" to -30, "Home" to -80).map { (ssid, level) ->
            ScanResult().apply { SSID = ssid; BSSID = "b:$ssid"; this.level = level; frequency = 5180; capabilities = "[WPA2]" }
        })
        val recovery = orchestrator()
        Host.await { recovery.runFullRecovery() }
        // steps[2] is SWITCHING_WIFI.
        assertEquals("Подключаемся к сети «Home».", recovery.steps[2].detail)
        assertTrue("Не удалось подключиться к Home — нужно подтверждение" in log)
        // When Home fails, the orchestrator does not go on to Strong.
        assertFalse(log.any { it.startsWith("Переключаемся на: Strong") })
    }
}
