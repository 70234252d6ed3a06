/*
 * Checks StrategyManager's diagnostics snapshot, its automatic help, its recovery and its VPN
 * requests. settings builds a new AppSettings on each access; a manager built earlier still
 * reflects changes made through it, as the later runDiagnostics calls show. Recovery and
 * auto-optimization are gated on optimizationEnabled, and VPN intents are sent only while
 * vpnEnabled is set. Log assertions read first(), so the latest entry must be at the head.
 * Host.lastVpnRequest and Host.startedServices expose the intents sent to the VPN service.
 */
package ru.belsavo.app.network

import android.telephony.TelephonyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.belsavo.app.Host
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.OptimizationStrategy
import ru.belsavo.app.model.RecoveryPhase
import ru.belsavo.app.settings.AppSettings

@RunWith(RobolectricTestRunner::class)
class StrategyManagerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = AppSettings(app)

    @Before
    fun setUp() = Host.reset()

    @Test
    fun diagnosticsFillTheSnapshot() {
        val manager = StrategyManager(app)
        val offline = Host.await { manager.runDiagnostics() }
        assertEquals(ConnectionQuality.OFFLINE, offline.quality)
        // -1 marks "no latency" when nothing answered.
        assertEquals(-1L, offline.averageLatencyMs)
        assertEquals("Интернет не работает — нажмите «Починить интернет»", offline.message)
        assertEquals("Всё под контролем", offline.userHint!!.title)
        shadowOf(app.getSystemService(TelephonyManager::class.java)).setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE)
        Host.farSide().use {
            val online = Host.await { manager.runDiagnostics() }
            // runDiagnostics publishes the very object it returns as snapshot.value.
            assertSame(online, manager.snapshot.value)
            assertEquals(ConnectionQuality.EXCELLENT, online.quality)
            assertEquals(1f, online.successRate)
            assertEquals(5, online.probeResults.size)
            // 5 general probes and 7 whitelist hosts are recorded in the snapshot.
            assertEquals(7, online.whitelistResults.size)
            // The network name comes from the LTE type set above.
            assertEquals("4G", online.networkName)
            assertEquals(OptimizationStrategy.SYSTEM.name, online.activeStrategy)
            assertEquals("Системный", online.dnsServer)
            assertEquals("Интернет ограничен — BelsaVo уже помогает", online.message)
            settings.instagramMode = true
            // instagramMode, set after the manager was built, still changes the next message.
            assertEquals("Режим Instagram — сеть настроена для просмотра", Host.await { manager.runDiagnostics() }.message)
            settings.optimizationEnabled = false
            val allOff = Host.await { manager.runDiagnostics() }
            assertEquals("Режим ожидания — всё выключено", allOff.message)
            assertEquals("Всё выключено", allOff.userHint!!.title)
        }
    }

    @Test
    fun autoHelpRecoversOnlyAPoorConnection() {
        settings.optimizationEnabled = true
        settings.autoWifiEnabled = true
        val manager = StrategyManager(app)
        // A good connection leaves recoverySteps empty, so no recovery was run.
        Host.farSide().use { Host.await { manager.autoOptimizeIfNeeded() } }
        assertTrue(manager.snapshot.value.recoverySteps.isEmpty())
        Host.await { manager.autoOptimizeIfNeeded() }
        // Without farSide, auto-help runs the full recovery and ends at NEEDS_USER.
        assertEquals(RecoveryPhase.NEEDS_USER, manager.snapshot.value.recoveryPhase)
        settings.optimizationEnabled = false
        val before = manager.snapshot.value
        assertEquals(OptimizationStrategy.SYSTEM, Host.await { manager.autoOptimizeIfNeeded() })
        // When disabled, auto-help returns SYSTEM and leaves the snapshot object untouched.
        assertSame(before, manager.snapshot.value)
        assertTrue(manager.log.value.first().endsWith("Авто-оптимизация выключена"))
        Host.await { manager.runRecovery() }
        assertTrue(manager.log.value.first().endsWith("Оптимизация выключена — включите переключатель"))
    }

    @Test
    fun recoveryWithoutAutoWifiRotatesTheVpnAndRestartsIt() {
        settings.vpnEnabled = true
        settings.autoWifiEnabled = false
        val manager = StrategyManager(app)
        Host.await { manager.runRecovery() }
        // With autoWifi off, recovery ends at IDLE rather than NEEDS_USER.
        assertEquals(RecoveryPhase.IDLE, manager.snapshot.value.recoveryPhase)
        assertTrue(manager.log.value.any { it.endsWith("Пробуем VPN: 🇷🇺 Россия · Москва") })
        val last = Host.lastVpnRequest()!!
        // Nothing answers, so the endpoint search ends on the last entry, asia_sg, and the VPN is
        // restarted with it in smart mode.
        assertEquals("smart" to "asia_sg", last.getStringExtra("vpn_mode") to last.getStringExtra("endpoint_id"))
    }

    @Test
    fun vpnCallsFollowTheVpnSetting() {
        val manager = StrategyManager(app)
        manager.applyVpnEndpoint("eu_de")
        // Choosing an endpoint while the VPN setting is off only logs a prompt.
        assertTrue(manager.log.value.first().endsWith("Сначала включите VPN"))
        manager.applyStrategy(OptimizationStrategy.QUAD9)
        assertEquals(OptimizationStrategy.QUAD9, manager.currentStrategy)
        // A strategy change is kept while the VPN is off, but no service is started.
        assertTrue(Host.startedServices().isEmpty())
        settings.vpnEnabled = true
        manager.applyStrategy(OptimizationStrategy.CLOUDFLARE)
        assertEquals("1.1.1.1", Host.lastVpnRequest()!!.getStringExtra("dns_server"))
        manager.applyStrategy(OptimizationStrategy.SYSTEM)
        // Choosing SYSTEM sends STOP instead of a DNS server.
        assertEquals("ru.belsavo.app.vpn.STOP", Host.lastVpnRequest()!!.action)
        manager.enableInstagramMode()
        // Filtered to START because the earlier STOP and CLOUDFLARE intents are still in the list.
        val instagram = Host.startedServices().filter { it.action == "ru.belsavo.app.vpn.START" }
        assertEquals("instagram", instagram.first().getStringExtra("vpn_mode"))
        assertEquals("94.140.14.14", instagram.first().getStringExtra("dns_server"))
        assertEquals("eu_nl", manager.getMiniVpnManager().activeEndpoint?.id)
    }
}
