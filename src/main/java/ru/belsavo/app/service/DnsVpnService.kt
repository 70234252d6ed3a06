package ru.belsavo.app.service

import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import kotlin.concurrent.thread
import ru.belsavo.app.BelsaVoApplication
import ru.belsavo.app.R
import ru.belsavo.app.network.NetworkProbe

/**
 * The DNS VPN. The tunnel routes only the chosen DNS server, which it also sets as the system's DNS
 * server, so DNS queries enter it; each query is sent on to that server over a protected UDP socket
 * and the answer is written back into the tunnel. Other packets are dropped.
 */
class DnsVpnService : VpnService() {

    @Volatile
    private var tunnel: ParcelFileDescriptor? = null
    private var upstream: DatagramSocket? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action != ACTION_START) {
            stopTunnel()
            stopSelf()
            return START_NOT_STICKY
        }
        val dns = intent.getStringExtra("dns_server").orEmpty()
        val name = intent.getStringExtra("endpoint_name").orEmpty()
        // A new start while running switches the tunnel to the new values.
        stopTunnel()
        val pfd = try {
            val server = InetAddress.getByName(dns)
            Builder().setSession(name.ifEmpty { getString(R.string.app_name) })
                .addAddress(InetAddress.getByName(TUNNEL_ADDRESS), 32)
                .addDnsServer(server)
                .addRoute(server, 32)
                .establish()
        } catch (_: Exception) {
            null
        }
        if (pfd == null) {
            stopSelf()
            return START_NOT_STICKY
        }
        val socket = DatagramSocket().apply { soTimeout = UPSTREAM_TIMEOUT_MS }
        protect(socket)
        tunnel = pfd
        upstream = socket
        isRunning = true
        activeEndpointName = name
        activeMode = intent.getStringExtra("vpn_mode").orEmpty()
        antiInterceptEnabled = intent.getBooleanExtra("anti_intercept", false)
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, BelsaVoApplication.CHANNEL_VPN)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.vpn_notification_title))
            .setContentText(name)
            .setOngoing(true)
            .build())
        val server = NetworkProbe.target(dns, 53)
        thread(name = "dns-vpn") { relay(pfd, socket, server) }
        return START_STICKY
    }

    /** Runs until the tunnel is closed or replaced; the descriptor is non-blocking, so reads may give 0. */
    private fun relay(pfd: ParcelFileDescriptor, socket: DatagramSocket, server: InetSocketAddress) {
        val input = FileInputStream(pfd.fileDescriptor)
        val output = FileOutputStream(pfd.fileDescriptor)
        val packet = ByteArray(MAX_PACKET)
        try {
            while (tunnel === pfd) {
                val length = input.read(packet)
                if (length <= 0) {
                    Thread.sleep(IDLE_MS)
                    continue
                }
                forward(packet, length, socket, server)?.let { output.write(it) }
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        }
    }

    private fun stopTunnel() {
        val pfd = tunnel
        tunnel = null
        upstream?.close()
        upstream = null
        try { pfd?.close() } catch (_: IOException) {}
        isRunning = false
        activeEndpointName = ""
        activeMode = ""
        antiInterceptEnabled = false
    }

    override fun onDestroy() {
        stopTunnel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START = "ru.belsavo.app.vpn.START"
        const val ACTION_STOP = "ru.belsavo.app.vpn.STOP"

        /** What the running tunnel was started with; cleared when it stops. */
        @Volatile
        var isRunning = false
        @Volatile
        var activeEndpointName = ""
        @Volatile
        var activeMode = ""
        @Volatile
        var antiInterceptEnabled = false

        private const val TUNNEL_ADDRESS = "10.111.0.2"
        private const val NOTIFICATION_ID = 4103
        private const val MAX_PACKET = 32767
        private const val UPSTREAM_TIMEOUT_MS = 3000
        private const val IDLE_MS = 20L

        /**
         * Sends the DNS payload of an IPv4/UDP packet to port 53 on to [server] and returns the
         * answer as an IPv4/UDP packet back to the sender, or null for any other packet or when no
         * answer comes.
         */
        fun forward(packet: ByteArray, length: Int, socket: DatagramSocket, server: InetSocketAddress): ByteArray? {
            if (length < 28 || (packet[0].toInt() shr 4) != 4 || packet[9].toInt() != 17) return null
            val ihl = (packet[0].toInt() and 0x0f) * 4
            if (length < ihl + 8 || word(packet, ihl + 2) != 53) return null
            val end = minOf(length, word(packet, 2))
            if (end < ihl + 8) return null
            val answer = DatagramPacket(ByteArray(MAX_PACKET), MAX_PACKET)
            try {
                socket.send(DatagramPacket(packet, ihl + 8, end - ihl - 8, server))
                socket.receive(answer)
            } catch (_: IOException) {
                return null
            }
            val out = ByteArray(28 + answer.length)
            out[0] = 0x45
            putWord(out, 2, out.size)
            out[6] = 0x40 // don't fragment
            out[8] = 64 // TTL
            out[9] = 17
            // Addresses and ports swapped: the answer comes from the server the query went to.
            System.arraycopy(packet, 16, out, 12, 4)
            System.arraycopy(packet, 12, out, 16, 4)
            putWord(out, 10, checksum(out, 0, 20, 0))
            putWord(out, 20, word(packet, ihl + 2))
            putWord(out, 22, word(packet, ihl))
            putWord(out, 24, 8 + answer.length)
            System.arraycopy(answer.data, 0, out, 28, answer.length)
            val pseudo = sum(out, 12, 8) + 17 + 8 + answer.length
            putWord(out, 26, checksum(out, 20, 8 + answer.length, pseudo).let { if (it == 0) 0xffff else it })
            return out
        }

        private fun word(b: ByteArray, i: Int) = ((b[i].toInt() and 0xff) shl 8) or (b[i + 1].toInt() and 0xff)

        private fun putWord(b: ByteArray, i: Int, v: Int) {
            b[i] = (v shr 8).toByte()
            b[i + 1] = v.toByte()
        }

        private fun sum(b: ByteArray, offset: Int, length: Int): Int {
            var s = 0
            var i = offset
            while (i + 1 < offset + length) {
                s += word(b, i)
                i += 2
            }
            if (length % 2 == 1) s += (b[offset + length - 1].toInt() and 0xff) shl 8
            return s
        }

        /** The Internet checksum (ones' complement of the ones' complement sum) over a range. */
        private fun checksum(b: ByteArray, offset: Int, length: Int, initial: Int): Int {
            var s = initial + sum(b, offset, length)
            while (s shr 16 != 0) s = (s and 0xffff) + (s shr 16)
            return s.inv() and 0xffff
        }
    }
}
