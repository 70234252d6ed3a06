/*
 * Tests DnsVpnService in two ways: its start and stop commands through Host.service, and its
 * static forward function on hand-built IPv4 packets. The start and stop commands are checked
 * through the companion fields and the foreground notification. forward takes the raw packet, its
 * length, a UDP socket and an upstream address, and returns the packet to write back into the
 * tunnel, or null for input it does not forward. The helpers build queries and verify the reply's
 * headers and checksums byte by byte.
 */
package ru.belsavo.app.service

import android.content.Intent
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.belsavo.app.Host

@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    @After
    fun tearDown() = Host.end()

    @Test
    fun startSetsTheCompanionAndStopClearsIt() {
        // The endpoint name passed as an extra must reappear as the text of the foreground
        // notification.
        val controller = Host.service(DnsVpnService::class.java, Intent(DnsVpnService.ACTION_START)
            .putExtra("dns_server", "77.88.8.8").putExtra("endpoint_name", "Москва").putExtra("vpn_mode", "full")
            .putExtra("anti_intercept", true))
        assertTrue(DnsVpnService.isRunning && DnsVpnService.antiInterceptEnabled)
        assertEquals("Москва", DnsVpnService.activeEndpointName)
        assertEquals("full", DnsVpnService.activeMode)
        assertEquals("Москва", shadowOf(controller.get()).lastForegroundNotification.extras.getString("android.text"))
        // Stop goes through onStartCommand on the same instance with startId 2. Concatenating the
        // two strings checks that both are empty in one assertion.
        controller.get().onStartCommand(Intent(DnsVpnService.ACTION_STOP), 0, 2)
        assertFalse(DnsVpnService.isRunning || DnsVpnService.antiInterceptEnabled)
        assertEquals("", DnsVpnService.activeEndpointName + DnsVpnService.activeMode)
    }

    /** A DNS query from 10.111.0.2:40000 to 77.88.8.8:53, as the system writes it into the tunnel. */
    private fun query(payload: ByteArray, protocol: Int = 17, port: Int = 53): ByteArray {
        // Builds a 20-byte IPv4 header plus an 8-byte UDP header. Total length, destination port
        // and UDP length are written into their low byte only, so packets must stay under 256
        // bytes. With the 13-byte payload below, the packet is 41 bytes and the UDP length is 21.
        // Both checksums are left at zero.
        val p = ByteArray(28 + payload.size)
        p[0] = 0x45; p[3] = p.size.toByte(); p[8] = 64; p[9] = protocol.toByte()
        byteArrayOf(10, 111, 0, 2).copyInto(p, 12)
        byteArrayOf(77, 88, 8, 8).copyInto(p, 16)
        p[20] = (40000 shr 8).toByte(); p[21] = 40000.toByte(); p[23] = port.toByte()
        p[25] = (8 + payload.size).toByte()
        payload.copyInto(p, 28)
        return p
    }

    /**
     * Reads the big-endian 16-bit value at offsets i and i + 1.
     */
    private fun word(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

    /** Ones' complement sum folded; a range that carries its own correct checksum sums to 0xffff. */
    private fun folded(b: ByteArray, from: Int, to: Int, initial: Int = 0): Int {
        var s = initial
        for (i in from until to step 2) s += word(b, i)
        // Folds carries back into the low 16 bits. The loop reads pairs, so an odd-length range
        // must be padded by the caller.
        while (s shr 16 != 0) s = (s and 0xffff) + (s shr 16)
        return s
    }

    @Test
    fun forwardsADnsQueryAndWritesTheAnswerBack() {
        DatagramSocket(0, java.net.InetAddress.getLoopbackAddress()).use { responder ->
            thread {
                val p = DatagramPacket(ByteArray(512), 512)
                // The fake upstream sends back the bytes it received plus three extra bytes. This
                // makes the expected reply payload known in advance.
                responder.receive(p)
                val answer = p.data.copyOf(p.length) + byteArrayOf(1, 2, 3)
                responder.send(DatagramPacket(answer, answer.size, p.socketAddress))
            }
            val payload = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0)
            val out = DatagramSocket().use {
                DnsVpnService.forward(query(payload), 28 + payload.size, it, InetSocketAddress("127.0.0.1", responder.localPort))
            }!!
            // The reply is 3 bytes longer than the query, so the IP total length and the UDP
            // length must both grow by 3. Addresses and ports must be swapped.
            assertEquals(28 + payload.size + 3, out.size)
            assertEquals(out.size, word(out, 2))
            assertArrayEquals(byteArrayOf(77, 88, 8, 8, 10, 111, 0, 2), out.copyOfRange(12, 20))
            assertEquals(53, word(out, 20))
            assertEquals(40000, word(out, 22))
            assertEquals(8 + payload.size + 3, word(out, 24))
            assertArrayEquals(payload + byteArrayOf(1, 2, 3), out.copyOfRange(28, out.size))
            // A correct IP header checksum makes the 20-byte header fold to 0xffff.
            assertEquals(0xffff, folded(out, 0, 20))
            val padded = if (out.size % 2 == 1) out + 0 else out
            // The initial sum is the pseudo-header: both addresses, protocol 17 and the UDP
            // length. The UDP header and payload are then folded on top of it, and the result must
            // also be 0xffff.
            assertEquals(0xffff, folded(padded, 20, padded.size, folded(out, 12, 20) + 17 + word(out, 24)))
        }
    }

    @Test
    fun dropsPacketsThatAreNotDnsQueries() {
        DatagramSocket().use { socket ->
            val server = InetSocketAddress("127.0.0.1", 9)
            val payload = ByteArray(12)
            // Three inputs must each give null: a TCP packet, a UDP packet to port 123, and a
            // length of 20 that covers only the IP header.
            assertNull(DnsVpnService.forward(query(payload, protocol = 6), 40, socket, server))
            assertNull(DnsVpnService.forward(query(payload, port = 123), 40, socket, server))
            assertNull(DnsVpnService.forward(query(payload), 20, socket, server))
        }
    }
}
