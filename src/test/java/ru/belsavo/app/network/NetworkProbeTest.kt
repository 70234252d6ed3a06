/*
 * Checks NetworkProbe's quality grading and its probes. results builds a list of successes at one
 * latency followed by failures at 0 ms. calculateQuality is traced through empty input, failure
 * ratios and latency bands. Host probes and whitelist probes succeed only while Host.farSide is
 * open. The DNS test redirects the probe, through the belsavo.target system property, to a local
 * UDP echo socket and counts the queries it receives.
 */
package ru.belsavo.app.network

import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import ru.belsavo.app.Host
import ru.belsavo.app.model.ConnectionQuality
import ru.belsavo.app.model.ProbeResult

@RunWith(RobolectricTestRunner::class)
class NetworkProbeTest {
    private val probe get() = NetworkProbe(RuntimeEnvironment.getApplication())

    @Before
    fun setUp() = Host.reset()

    private fun results(ok: Int, failed: Int, latency: Long = 50) =
        List(ok) { ProbeResult("h", true, latency) } + List(failed) { ProbeResult("h", false, 0) }

    @Test
    fun qualityFromProbeResults() {
        // Traced cases: empty list is OFFLINE; 1 of 4 is POOR with the flag true and OFFLINE with
        // it false; 0 of 5 is OFFLINE; 2 of 5 is DEGRADED. All 5 at 2100 ms is DEGRADED and at 900
        // ms is GOOD. 4 of 5 at 100 ms is EXCELLENT even with the flag false.
        assertEquals(ConnectionQuality.OFFLINE, probe.calculateQuality(emptyList(), true))
        assertEquals(ConnectionQuality.OFFLINE, probe.calculateQuality(results(1, 3), false))
        assertEquals(ConnectionQuality.POOR, probe.calculateQuality(results(1, 3), true))
        assertEquals(ConnectionQuality.OFFLINE, probe.calculateQuality(results(0, 5), true))
        assertEquals(ConnectionQuality.DEGRADED, probe.calculateQuality(results(2, 3), true))
        assertEquals(ConnectionQuality.DEGRADED, probe.calculateQuality(results(5, 0, 2100), true))
        assertEquals(ConnectionQuality.GOOD, probe.calculateQuality(results(5, 0, 900), true))
        assertEquals(ConnectionQuality.EXCELLENT, probe.calculateQuality(results(4, 1, 100), false))
    }

    @Test
    fun probesReachTheTargetThatTheSettingNames() {
        // Outside farSide no probe succeeds, so the success below comes from the open far side.
        assertTrue(runBlocking { probe.probeHosts() }.none { it.success })
        Host.farSide().use {
            val results = runBlocking { probe.probeHosts() }
            // Hosts come back in this fixed order, with IP targets before names.
            assertEquals(listOf("1.1.1.1", "8.8.8.8", "google.com", "cloudflare.com", "ya.ru"), results.map { it.host })
            assertTrue(results.all { it.success })
            // Whitelist results carry a display label, not the bare host.
            assertEquals("Яндекс (ya.ru)", runBlocking { probe.probeWhitelistHosts() }.first().host)
        }
    }

    @Test
    fun dnsTimingAsksEachStrategysServer() {
        // Port 0 binds an ephemeral loopback port; its number is passed to the probe through the
        // system property below.
        DatagramSocket(0, InetAddress.getLoopbackAddress()).use { responder ->
            val asked = mutableListOf<Int>()
            // The echo thread sends each datagram back to its sender and records the query length.
            // Once use closes the socket, receive throws, the catch swallows it, and the loop
            // condition ends the thread.
            thread(isDaemon = true) {
                val p = DatagramPacket(ByteArray(512), 512)
                while (!responder.isClosed) try {
                    responder.receive(p)
                    asked += p.length
                    responder.send(DatagramPacket(p.data, p.length, p.socketAddress))
                } catch (_: Exception) {}
            }
            System.setProperty("belsavo.target", "127.0.0.1:${responder.localPort}")
            val results = runBlocking { probe.testDnsServers() }
            // Sorted on both sides, because the order of the results is not asserted; only the set
            // of four servers is.
            assertEquals(listOf("1.1.1.1", "8.8.8.8", "9.9.9.9", "94.140.14.14").sorted(), results.map { it.dnsServer }.sorted())
            assertTrue(results.all { it.success })
            // Exactly one datagram per strategy server reached the responder.
            assertEquals(4, asked.size)
        }
        Host.reset()
        // With the responder closed and Host reset, every result must fail and report 0 ms rather
        // than a partial timing.
        assertTrue(runBlocking { probe.testDnsServers() }.none { it.success || it.latencyMs != 0L })
    }
}
